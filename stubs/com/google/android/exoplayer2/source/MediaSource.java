// Stand-in (stubs/) for ExoPlayer 2.6's MediaSource: an empty marker type; not the real library.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
