package ie.valvovo.ftv01;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

// loads a channel icon into an ImageView, in the background
public class ImageDownloader {

    public void download(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
