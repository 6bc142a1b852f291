// Stand-in (stubs/) for ExoPlayer 2.6's TrackSelectionArray: an empty placeholder type; not the real library.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
