// Stand-in (stubs/) for ExoPlayer 2.6's DefaultRenderersFactory: builds no renderers; not the real library.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
