// Stand-in (stubs/) for ExoPlayer 2.6's PlaybackParameters: an empty placeholder type; not the real library.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
