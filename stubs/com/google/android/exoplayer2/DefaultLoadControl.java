// Stand-in (stubs/) for ExoPlayer 2.6's DefaultLoadControl: holds no settings; not the real library.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
