// Stand-in (stubs/) for ExoPlayer 2.6's ExoPlaybackException: a plain exception; not the real library.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }
}
