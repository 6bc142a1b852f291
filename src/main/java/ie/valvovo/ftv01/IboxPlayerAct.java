/*
 * Plays a list of HLS channels full screen with ExoPlayer, lets remote keys step through them, and
 * shows now-playing info for each. onCreate reads a stored device token, the start index and the
 * channel array, builds the stream URL with makeChanURL and prepares one SimpleExoPlayer.
 * Switching channels reuses that player, handler and data source factory: it stops the player,
 * then re-prepares and restarts it. Each channel start also launches a ProgInfoDownloader, whose
 * background fetch fills a custom toast shown after a short delay. Player state drives a buffering
 * spinner, errors close the activity through a dialog, and the lifecycle methods pause, resume and
 * release the player.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Registered with the player as its event listener, so playback callbacks arrive here; only state
 * changes and errors do any work.
 */
public class IboxPlayerAct extends Activity implements ExoPlayer.EventListener
{
    public static final String TAG = "iboxPlayerAct";
    private final ImageDownloader mDownload = new ImageDownloader();
    /**
     * One toast reused for every channel; ProgInfoDownloader gives it a view and placement, and
     * showPopup shows it.
     */
    private Toast toast;
    private Thread thread;
    /**
     * Replaced on each channel start, while earlier tasks still run to completion and can each
     * update the shared toast.
     */
    private ProgInfoDownloader mProgInfoDownloader;
    /**
     * Channel ids from the launching intent, used both in the stream URL path and in the info
     * query.
     */
    public String[] arChans;
    /**
     * Index into arChans; the wrap logic in GoDownAChan and GoUpAChan keeps it within 0 to length
     * - 1.
     */
    public int iPosition;
    /**
     * Set by GetToken and placed in every stream URL.
     */
    private String sDevToken;
    // Other
    private Handler handler;
    private PopupWindow progPopup;
    private ProgressBar progressBar;
    // ExoPlayer
    private SimpleExoPlayer   player;
    private SimpleExoPlayerView simpleExoPlayerView;
    /**
     * UI-thread handler passed to every HlsMediaSource so its events arrive on the main thread.
     */
    private Handler  mainHandler;
    /**
     * Built once in onCreate, so every channel's source shares the same user agent and bandwidth
     * meter.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Must be updated before getHlsMediaSource, which reads this field rather than a parameter.
     */
    private String hlsVideoUri = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context; the toast has no view until channel info arrives.
        toast = new Toast(getApplicationContext());

        // The layout must be set before player_view and my_spinner can be found.
        this.setContentView(R.layout.player);

        // A player is built only when a token exists; otherwise player stays null, which onPause,
        // onResume, onDestroy and onKeyDown check for.
        if (GetToken())
        {
            Bundle extras = getIntent().getExtras();
            // getInt gives 0 when the key is absent, so playback then starts at the first channel.
            iPosition = extras.getInt("position");
            arChans = extras.getStringArray("chans");
            // Needs arChans, iPosition and sDevToken to be set already.
            hlsVideoUri = makeChanURL();
            TrackSelection.Factory videoTrackSelectionFactory;
            mainHandler = new Handler();
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(); // Measures bandwidth so the best stream can be picked
            videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter, 1500000, 10000, 25000, 20000, 0.75f); // bandwidthMeter, maxInitialBitrate, minDurationForQualityIncreaseMs, maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs, bandwidthFraction)
            // The adaptive factory lets the selector switch between HLS variants by measured
            // bandwidth.
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl();
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            // Load the player
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);
            simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
            // The on-screen controller is off; onKeyDown handles input instead.
            simpleExoPlayerView.setUseController(false);
            simpleExoPlayerView.setPlayer(player);
            // Passing the meter here lets every download feed the bandwidth estimate that track
            // selection uses.
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "FTV_Exo2"), bandwidthMeter);
            HlsMediaSource hlsMediaSource = getHlsMediaSource(mainHandler, dataSourceFactory);
            // Registered before prepare, so the first buffering state reaches
            // onPlayerStateChanged.
            player.addListener(this); // listen to events from the player
            player.prepare(hlsMediaSource);
            simpleExoPlayerView.requestFocus();
            simpleExoPlayerView.setControllerShowTimeoutMs(10);
            simpleExoPlayerView.setKeepScreenOn(true);

            // Playback starts as soon as enough media is buffered.
            player.setPlayWhenReady(true);
            // Fetches and shows info for the starting channel.
            MakeTheToast(arChans[iPosition]);
        } else {
           // Can't do anything, as we don't know a token. Tell the user to have another crack at it.
            Toast.makeText(getApplicationContext(), "Unable to play video. Please restart this device, and try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps the current hlsVideoUri in a new source each time; every load callback below is empty,
     * so load events are ignored and failures reach the app only through onPlayerError.
     */
    private HlsMediaSource getHlsMediaSource(Handler mainHandler, DataSource.Factory dataSource) {
        return new HlsMediaSource(Uri.parse(hlsVideoUri), dataSource, mainHandler, new AdaptiveMediaSourceEventListener() {
            @Override
            public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {

            }

            @Override
            public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

            }

            @Override
            public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

            }

            @Override
            public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {

            }

            @Override
            public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {

            }

            @Override
            public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {

            }
        });
    }

    // ExoPlayer.EventListener methods

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The spinner is looked up again on each state change.
        ProgressBar spinner = (ProgressBar)findViewById(R.id.my_spinner);
        switch (playbackState) {
            // Shown while buffering and hidden once ready; ended and idle leave it as it was.
            case ExoPlayer.STATE_BUFFERING:
                spinner.setVisibility(View.VISIBLE);
                break;

            case ExoPlayer.STATE_ENDED:
                // ToDo: Launch a screen allowing spec of channel, as we don't know what to play next
                break;

            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_READY:
                simpleExoPlayerView.hideController();
                spinner.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Any playback error shows this dialog, and OK both dismisses it and finishes the
        // activity.
        AlertDialog.Builder playError = new AlertDialog.Builder(this);
        playError.setTitle("Unable to play video");
        playError.setMessage("It seems that something has gone wrong.\nPlease try again.");
        playError.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // Close out to the activity that launched this one
                                                finish();
                                            }
                                       });
        playError.create().show();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    // Pause playback while the activity is not in the foreground
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Only the play flag changes, so buffered media is kept and onResume continues from
            // it.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback halted in onPause goes on.
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No player is created when no token was found
        if (player != null) {
            // The player is not used again after release.
            player.release();
        }
    }

    //    -------------- End of ExoPlayer.EventListener methods ------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        // Returning true consumes these keys, so their default media handling does not also run.
        // Without a token nothing plays: Stop still leaves, and the other keys do their default.
        if (player == null && keyCode != KeyEvent.KEYCODE_MEDIA_STOP) return super.onKeyDown(keyCode, keyevent);
        // Down keys and up keys step through channels with wraparound, Stop leaves, and select,
        // Enter, Space or Menu show the channel info again.
        switch(keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                GoDownAChan();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                GoUpAChan();
                return true;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                // The null check matters because Stop passes the guard above even with no player.
                if (player != null) player.stop();
                finish();
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
                // fire the "Now Playing" method
                MakeTheToast(arChans[iPosition]);
                return true;

            default:
                return super.onKeyDown(keyCode, keyevent);
        }
    }

    /**
     * Steps back one channel, wrapping to the end; e.g. with 4 channels at index 0, iChan is -1,
     * so iPosition becomes 3. With one channel nothing happens.
     */
    private void GoDownAChan() {
        // Only switch if there is more than one channel
        if (arChans.length > 1) {
            // Go to last channel in list, if we go below zero
            int iChan = iPosition - 1;
            if (iChan < 0) {
                iPosition = arChans.length - 1;
            } else {
                iPosition = iChan;
            }
            // The order matters: stop the old stream, rebuild the URL from the new index, then
            // prepare, play and fetch info.
            player.stop();
            hlsVideoUri = makeChanURL();
            HlsMediaSource hlsMediaSource = getHlsMediaSource(mainHandler, dataSourceFactory);
            player.prepare(hlsMediaSource);
            simpleExoPlayerView.requestFocus();
            player.setPlayWhenReady(true);
            MakeTheToast(arChans[iPosition]);
        }
    }

    /**
     * Steps forward one channel, wrapping to the start; e.g. with 4 channels at index 3, iChan is
     * 4, which is >= 4, so iPosition becomes 0.
     */
    private void GoUpAChan() {
        // Only switch if there is more than one channel
        if (arChans.length > 1) {
            int iChan = iPosition + 1;
            if (iChan >= arChans.length) {
                iPosition = 0;
            } else {
                iPosition = iChan;
            }
            player.stop();
            hlsVideoUri = makeChanURL();
            HlsMediaSource hlsMediaSource = getHlsMediaSource(mainHandler, dataSourceFactory);
            player.prepare(hlsMediaSource);
            simpleExoPlayerView.requestFocus();
            player.setPlayWhenReady(true);
            MakeTheToast(arChans[iPosition]);
        }
    }

    /**
     * Starts a background fetch of now-playing info; the toast shows only if the reply parses.
     */
    private void MakeTheToast(String sChan) {
        mProgInfoDownloader = new ProgInfoDownloader();
        // The second argument is null, so no cookie header is sent.
        mProgInfoDownloader.execute("http://www.tvservice.example/rayon/GtvGetOneChan.aspx?chan=" + sChan, null);
    }

    private void showPopup() {
        // Creates a UI-thread handler, since this runs from onPostExecute, and shows the toast 500
        // ms later.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        }, 500);
    }

    private void fireLongToast() {
        // Shows the toast five times, 1850 ms apart, for about 9.25 seconds in all; an interrupt
        // during sleep lands in the catch and ends the loop.
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    int count = 0;
                    while (count < 5) {
                        // Display the toast
                        toast.show();
                        sleep(1850); //In Milisec
                        count++;
                    }
                } catch (Exception e) {
                    // Stop repeating the toast
                }
            }
        };
        thread.start();
    }

    private String makeChanURL() {
        // The path is channel id, then token, then the playlist name, so a channel change only
        // needs iPosition updated first.
        return "https://www.tvservice.example/rayon/variantGtv/" + arChans[iPosition] + "/" + sDevToken + "/var.m3u8";
    }

    /**
     * Returns true only when TokenAC is stored with at least one character; a stored value is
     * copied to sDevToken even when empty, and a missing key leaves sDevToken unset.
     */
    private boolean GetToken()
    {
        String sToken;
        boolean bRet = false;
        SharedPreferences settings = getSharedPreferences("ie.valvovo.andtv.perfs", MODE_PRIVATE);
        if (settings.contains("TokenAC")) {
            sToken = settings.getString("TokenAC", "");
            sDevToken = sToken;
            if (sToken.length() < 1) {
                // An empty token counts as no token
                bRet = false;
            } else {
                bRet = true;
            }
        }
        return bRet;
    }

    // Fetches the "~"-separated now-playing info for a channel and shows it as a toast
    private class ProgInfoDownloader extends AsyncTask<String, Void, String> {
        private String mUrl;
        @Override
        protected String doInBackground(String... params) {
            // A new client is made per request and closed in the finally block.
            AndroidHttpClient androidHttpClient = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = params[0];
            HttpGet getRequest = new HttpGet(mUrl);
            // first arg was the url, second (if present) was the cookie to send
            if ((params.length > 1) && (params[1]) != null) {
                getRequest.setHeader("cookie", params[1]);
            }
            try {
                HttpResponse response = androidHttpClient.execute(getRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                // Returning null here makes onPostExecute do nothing.
                if (statusCode != HttpStatus.SC_OK) {
                    return null;
                }

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line = "";
                        StringBuilder total = new StringBuilder();
                        // readLine drops line breaks, so a multi-line body is joined into one
                        // string.
                        while ((line = reader.readLine()) != null) {
                            total.append(line);
                        }

                        inputStream.close();
                        androidHttpClient.close();
                        return total.toString();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        // Runs after the return value is built, so the stream is released before
                        // the result is handed back.
                        entity.consumeContent();
                    }
                }
            } catch (IOException e) {
                // Each catch aborts the request and falls through to the final return null.
                getRequest.abort();
            } catch (IllegalStateException e) {
                getRequest.abort();
            } catch (Exception e) {
                getRequest.abort();
            } finally {
                if (androidHttpClient != null) {
                    androidHttpClient.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            String[] arrInfo;
            // At least one "~" is required; e.g. "img~Title~Sub" splits into image URL, title and
            // subtitle. A reply with only two fields passes this check, but arrInfo[2] then
            // throws, and the catch below logs it.
            if  ((result == null)  || (result.contains("~") == false)) {
                return;
            }

            try {
                arrInfo = result.split("~");
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.chan_toast, (ViewGroup) findViewById(R.id.toastOuter));
                ImageView imVw = (ImageView) layout.findViewById(R.id.toastThumb);
                // The image loads into the view asynchronously, so the toast may appear before its
                // thumbnail does.
                ImageLoader.getInstance().displayImage(arrInfo[0], imVw);

                TextView txtVw = (TextView) layout.findViewById(R.id.toastTitle);
                txtVw.setText(arrInfo[1]);

                txtVw = (TextView) layout.findViewById(R.id.toastSubtitle);
                txtVw.setText(arrInfo[2]);

                layout.setId(7777);

                // place the toast
                toast.cancel();
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                // Showing is deferred 500 ms through showPopup rather than done at once.
                showPopup();

            } catch (Exception e) {
                // Any layout or index error only logs, and the toast keeps its previous view.
                Log.e(TAG, "Error parsing channel data: " + e.getMessage() );
            }
        }
    }

}
