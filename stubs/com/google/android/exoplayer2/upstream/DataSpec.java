// Stand-in (stubs/) for ExoPlayer 2.6's DataSpec: an empty placeholder type; not the real library.
package com.google.android.exoplayer2.upstream;

public final class DataSpec {
}
