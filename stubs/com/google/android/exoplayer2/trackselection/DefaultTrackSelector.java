// Stand-in (stubs/) for ExoPlayer 2.6's DefaultTrackSelector: selects nothing; not the real library.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
