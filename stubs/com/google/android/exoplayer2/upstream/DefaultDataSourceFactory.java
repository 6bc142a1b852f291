// Stand-in (stubs/) for ExoPlayer 2.6's DefaultDataSourceFactory: creates no data sources; not the real library.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
