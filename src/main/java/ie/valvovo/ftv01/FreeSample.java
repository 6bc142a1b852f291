/*
 * Plays the free sample HLS stream full screen, with no on-screen controls and no login check.
 * onCreate builds an ExoPlayer with adaptive track selection, attaches it to player_view in the
 * layout, prepares the stream from Configuration.freeSampleUrl and starts playing. onPause only
 * clears the play-when-ready flag, and onDestroy releases the player, after which it cannot be
 * used again.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Plays the free sample stream as IboxPlayerAct plays a channel. It needs no token.
 */
public class FreeSample extends Activity {

    private SimpleExoPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The same bandwidthMeter goes to the data source, so measured throughput drives quality.
        // By the ExoPlayer factory's parameter order, playback starts at no more than 1,500,000
        // bit/s and plans on 0.75 of the measured bandwidth.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter, 1500000, 10000, 25000, 20000, 0.75f));
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, new DefaultLoadControl());
        SimpleExoPlayerView simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.setPlayer(player);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "FTV_Exo2"), bandwidthMeter);
        // The Handler made in onCreate belongs to the main thread; the null listener means no
        // media source events are reported.
        player.prepare(new HlsMediaSource(Uri.parse(Configuration.freeSampleUrl), dataSourceFactory, new Handler(), null));
        simpleExoPlayerView.requestFocus();
        simpleExoPlayerView.setKeepScreenOn(true);
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
