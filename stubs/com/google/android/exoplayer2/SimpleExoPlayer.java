// Stand-in (stubs/) for ExoPlayer 2.6's SimpleExoPlayer: plays and fetches nothing, only walks through its states and tells its listeners; not the real library.
package com.google.android.exoplayer2;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer implements ExoPlayer {

    private final Handler handler;
    private final List<ExoPlayer.EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;   // what it plays, null when idle
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    // Bumped by prepare/stop/release so that an older pending "ready" is ignored.
    private int generation;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(ExoPlayer.EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        notifyStateChanged();
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        final int preparedGeneration = ++generation;
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (preparedGeneration == generation) {
                    setState(STATE_READY);
                }
            }
        });
    }

    public void stop() {
        generation++;
        mediaSource = null;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void setState(int state) {
        playbackState = state;
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        for (ExoPlayer.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
