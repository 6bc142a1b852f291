// Stand-in (stubs/) for ExoPlayer 2.6's TrackGroupArray: an empty placeholder type; not the real library.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
