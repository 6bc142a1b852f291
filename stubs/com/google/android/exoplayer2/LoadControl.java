// Stand-in (stubs/) for ExoPlayer 2.6's LoadControl: an empty marker type; not the real library.
package com.google.android.exoplayer2;

public interface LoadControl {
}
