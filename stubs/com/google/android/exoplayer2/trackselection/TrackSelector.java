// Stand-in (stubs/) for ExoPlayer 2.6's TrackSelector: an empty base type; not the real library.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
