// Stand-in (stubs/) for ExoPlayer 2.6's TrackSelection: a marker type with its nested Factory; not the real library.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
