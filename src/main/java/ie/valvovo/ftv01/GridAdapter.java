/*
 * Builds one grid cell per channel in the DataActivity's mChans list. Each cell shows the channel
 * icon, loaded by the universal image loader from the entry's icon, and two text pairs. Each pair
 * is a heading and a detail line, cut from the entry's nowInfo and nextInfo strings.
 */
package ie.valvovo.ftv01;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {
    private ArrayList<Video> mVideos;
    private final LayoutInflater mInflator;
    private final ImageDownloader mDownload;

    public GridAdapter(DataActivity activity) {
        mDownload = new ImageDownloader();
        mInflator = activity.getLayoutInflater();
        // The activity's list object is kept by reference, not copied, and getCount and getView
        // read it on each call.
        mVideos = activity.mChans;
    }

    @Override
    public int getCount() {
        return mVideos.size();
    }  // return chan count

    @Override
    public Object getItem(int position) {
        return null;
    }  // dont use

    @Override
    public long getItemId(int position) {
        return 0;
    } // dont use

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String sNow="";
        String sNext="";
        // A recycled cell is reused as is, so every child view below is overwritten each time. The
        // cell layout must have the image at child 0 and a LinearLayout of four TextViews at child
        // 1.
        LinearLayout vidcell = (LinearLayout) convertView;
        if (vidcell == null) {
            vidcell = (LinearLayout) mInflator.inflate(R.layout.cell, null);
        }
        LinearLayout linCellData = (LinearLayout) vidcell.getChildAt(1);
        ImageView vidimage = (ImageView) vidcell.getChildAt(0);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(mVideos.get(position).icon.toString(), vidimage);
        sNow= mVideos.get(position).nowInfo;
        sNext= mVideos.get(position).nextInfo;
        String sHeading="";
        // sub-parse ones that exist for Heading, Details lines
        if (sNow.length()>12) { // Now heading exists
            sHeading=sNow.substring(0, 11);
            sNow=sNow.substring(12);
        }
        // then same for next
        String sHeading2="";
        if (sNext.length()>12) { // Next heading exists
            sHeading2=sNext.substring(0, 11);
            sNext=sNext.substring(12);
        }

        // The child order is now heading, now detail, next heading, next detail.
        TextView linCellLine1=(TextView)linCellData.getChildAt(0);
        linCellLine1.setText(sHeading);
        linCellLine1=(TextView)linCellData.getChildAt(1);
        linCellLine1.setText(sNow);
        linCellLine1=(TextView)linCellData.getChildAt(2);
        linCellLine1.setText(sHeading2);
        linCellLine1=(TextView)linCellData.getChildAt(3);
        linCellLine1.setText(sNext);

        return vidcell;
    }

}
