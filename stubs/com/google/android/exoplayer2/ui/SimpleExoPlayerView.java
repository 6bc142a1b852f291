// Stand-in (stubs/) for ExoPlayer 2.6's SimpleExoPlayerView: a plain FrameLayout that draws nothing; not the real library.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // it draws nothing and has no controller, so these settings change nothing
    public void setUseController(boolean useController) {
    }

    public void setPlayer(SimpleExoPlayer player) {
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    }

    public void hideController() {
    }
}
