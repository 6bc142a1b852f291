// Stand-in (stubs/) for ExoPlayer 2.6's DataSource: a marker type with its nested Factory; not the real library.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
