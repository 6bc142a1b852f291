package ie.valvovo.ftv01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import android.widget.VideoView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Plays one channel's HLS stream from a time stamp and moves through it by rebuilding the stream
 * URL with a shifted stamp rather than seeking. Remote keys open the rewind and forward popups,
 * pause, resume, or show the programme toast.
 */
public class IboxPlaybackAct extends Activity implements ExoPlayer.EventListener {
    public static final String TAG = "iboxPlaybackAct";

    public VideoView mVideoView = null;
    private ProgInfoDownloader mProgInfoDownloader;
    private final ImageDownloader mDownload = new ImageDownloader();

    PopupWindow rewindPopup;   //For the two option rewind popup window.
    PopupWindow forwardPopup;   //For the two option forward popup window.

    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private Handler mainHandler;
    private SimpleExoPlayerView simpleExoPlayerView;

    private String hlsVideoUri="";      //The video playback URL

    //Programme info for the in-playback toast, and for saving to preferences if needed.
    private String sChanCode;
    private String sTimeStamp;
    private String sDisplayTime;
    private String sProgName;
    private String sProgDesc;
    private String sChanName;           //Only needs to be saved for later playback at a global level
    private String sDayName;            //Only needs to be saved for later playback at a global level
    private String sDevToken;

    private Toast toast;

    //Used to manage the time the stream commenced, and the time a pause was pressed to adjust the time stamp.
    //It is assumed that the user can only pause a stream that has already commenced.
    Calendar calStreamBegan;
    Calendar calPauseBegan;


    float fStartX=1000000000;
    float fStartY=1000000000;

    boolean bMoving = false;
    boolean bIsPaused = false;      //Used to track when the stream is paused.

    private boolean mFirstTImeCalled = true;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toast = new Toast(getApplicationContext());

        setContentView(R.layout.player);

        /********* CREATE THE POPUP WINDOW FOR THE REWIND FUNCTIONALITY **********/
        LayoutInflater layoutInflater1
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView1 = layoutInflater1.inflate(R.layout.rewind_window, null, false);
        // The last argument makes the popup focusable, so remote keys go to its buttons while it
        // is shown rather than to onKeyDown. Width and height are fixed pixels.
        rewindPopup = new PopupWindow(popupView1, 750, 400, true);


        /********* CREATE THE POPUP WINDOW FOR THE FORWARD FUNCTIONALITY **********/
        LayoutInflater layoutInflater2
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView2 = layoutInflater2.inflate(R.layout.forward_window, null, false);
        forwardPopup = new PopupWindow(popupView2, 750, 400, true);


        if (GetToken()) {

            //Get the extras passed from the calling Activity
            Intent i = getIntent();
            Bundle b = i.getExtras();
            sChanCode = b.getString("chancode");
            sTimeStamp = b.getString("timestamp");
            sDisplayTime = b.getString("displaytime");  //Used in the Toast.
            sProgName = b.getString("progname");        //Used in the Toast.
            sProgDesc = b.getString("progdesc");        //Used in the Toast.
            sChanName = b.getString("channame");        //Saved to props.
            sDayName = b.getString("dayname");          //Saved to props.

            //Store the programme info sent from the EPG into a preferences object.
            saveProgrammeData();


            // The first URL uses the stamp from the extras unchanged.
            hlsVideoUri = makeChanURL();

            mainHandler = new Handler();
            //Create a track selector which supports adaptive track selection.
            DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
            // In ExoPlayer 2 argument order: start at no more than 1.5 Mbps, need 10 s buffered
            // before switching up, allow switching down when under 25 s, keep 20 s after a
            // discard, and budget 75% of the measured bandwidth.
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeterA, 1500000, 10000, 25000, 20000, 0.75f);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            DefaultLoadControl loadControl = new DefaultLoadControl();

            // Create a default SimpleExoPlayer
            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, loadControl);

            //Create the view for displaying the player.
            simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);

            simpleExoPlayerView.setUseController(false);
            simpleExoPlayerView.setPlayer(player);

            // Produces DataSource instances through which media data is loaded.
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "FTV_Exo2"), bandwidthMeterA);
            // This is the MediaSource representing the media to be played.
            HlsMediaSource videoSource0 = getHlsMediaSource(mainHandler, dataSourceFactory);


            // The listener is added before prepare so the first buffering and ready states reach
            // onPlayerStateChanged.
            player.addListener(this);

            // Prepare the player with the source.
            player.prepare(videoSource0);

            simpleExoPlayerView.requestFocus();
            simpleExoPlayerView.setControllerShowTimeoutMs(10);   //How long the controller is shown before auto-hiding
            simpleExoPlayerView.setKeepScreenOn(true);          //Try to keep the screen on whilst in playback
            player.setPlayWhenReady(true);//Start the video

            // Marks when play was requested. This is the start of the span that manageTimeStamp
            // and scrubVideo add to the stamp.
            calStreamBegan = Calendar.getInstance();


            // Show a toast on-screen with the programme details (day name, display time, programme name and description).
            MakeTheToast(sChanCode);


        } else {
            Toast.makeText(getApplicationContext(), "Unable to play video. Please restart this device, and try again.", Toast.LENGTH_LONG).show();
        }

    }


    public void scrubFromPopup(View v) {
        //Scrub the video using the firing values from the popup button settings.
        switch (v.getTag().toString()) {
            case "-30":
                scrubVideo(-30);
                break;
            case "-15":
                scrubVideo(-15);
                break;
            case "-2":
                scrubVideo(-2);
                break;
            case "+2":
                scrubVideo(2);
                break;
            case "+15":
                scrubVideo(15);
                break;
            case "+30":
                scrubVideo(30);
                break;
        }
        // Both popups are dismissed because the button does not say which one it came from.
        // Dismissing a popup that is not showing has no effect.
        rewindPopup.dismiss();
        forwardPopup.dismiss();
    }

    public void closePopup(View v) {
        //Close either open popup.
        rewindPopup.dismiss();
        forwardPopup.dismiss();
    }


    //Save details about the programme being played to the preferences store.
    private void saveProgrammeData() {
        PrefStore oP = new PrefStore(getApplicationContext());
        oP.PutString("ChanCode", sChanCode);
        oP.PutString("TimeStamp", sTimeStamp);
        oP.PutString("DisplayTime", sDisplayTime);
        oP.PutString("ProgName", sProgName);
        oP.PutString("ProgDesc", sProgDesc);
        oP.PutString("ChanName", sChanName);
        oP.PutString("DayName", sDayName);
    }



    private HlsMediaSource getHlsMediaSource(Handler handler, DataSource.Factory dataSourceFactory) {
        return new HlsMediaSource(Uri.parse(hlsVideoUri), dataSourceFactory, handler, new AdaptiveMediaSourceEventListener() {
            @Override
            public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {}
            @Override
            public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {}
            @Override
            public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {}
            @Override
            public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {}
            @Override
            public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {}
            @Override
            public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {}
        });
    }





    @Override
    public void onLoadingChanged(boolean isLoading) {
    }
    @Override
    public void onPositionDiscontinuity(int reason) {
    }
    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }
    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }
    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }


    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The spinner is shown while buffering and hidden when ready. Ended and idle leave it as
        // it was.
        ProgressBar mySpinner = (ProgressBar) findViewById(R.id.my_spinner);

        switch (playbackState){
            case ExoPlayer.STATE_BUFFERING:
                mySpinner.setVisibility(View.VISIBLE); break;
            case ExoPlayer.STATE_ENDED:                              break;
            case ExoPlayer.STATE_IDLE:                               break;
            case ExoPlayer.STATE_READY:
                simpleExoPlayerView.hideController();
                mySpinner.setVisibility(View.INVISIBLE);
                // The pause flag is cleared only here, once a freshly prepared source is ready. A
                // player halted by stop() sits in STATE_IDLE and keeps the flag set.
                bIsPaused = false;
                break;
            default: break;
        }

    }
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Unable to play video");
        builder.setMessage("It seems that something has gone wrong.\nPlease try again.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Finishing runs onPause, which saves the current position through
                // manageTimeStamp.
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    protected void onPause() {
        super.onPause();

        //Stop playback and store the current position in the time stamp.
        if (player != null) {
            // Playback is only halted here. The player is released in onDestroy.
            player.setPlayWhenReady(false);
            manageTimeStamp();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Playback halted in onPause goes on, and its span is counted from now.
        if (player != null && !bIsPaused) {
            player.setPlayWhenReady(true);
            calStreamBegan = Calendar.getInstance();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }


    //Updates the time stamp of the current video so the video continues at the point where it was left.
    private void manageTimeStamp() {
        //Take the difference between the stream being started, and finished, and add those minutes and seconds onto the time stamp.
        //Then, write the new time stamp to shared preferences.

        String ptrn = "ddMMyyyyHHmm";
        SimpleDateFormat oSDFormatter = new SimpleDateFormat(ptrn);
        Calendar oDate = Calendar.getInstance();

        // An unparseable stamp leaves both the field and the stored preference unchanged.
        try {
            oDate.setTime(oSDFormatter.parse(sTimeStamp));//Parse the current time stamp.
        } catch (ParseException e) { return; }

        try {

            // Without a pause, the span runs from the last (re)start to now. While paused, it ends
            // at the moment of the pause, so the paused interval is never counted.
            if (!bIsPaused) {
                calPauseBegan = Calendar.getInstance();//Case where the PAUSE button has not yet been pressed.
            }

            long lPlayEnd = calPauseBegan.getTimeInMillis();
            long lPlayStart = calStreamBegan.getTimeInMillis();
            // The span is cast to int, so it must stay under about 24.8 days. Calendar.add carries
            // into hours and days, but formatting back to ddMMyyyyHHmm drops the seconds: a stamp
            // at 20:00 plus 760000 ms (12 min 40 s) is stored as 20:12.
            oDate.add(Calendar.MILLISECOND, (int) (lPlayEnd - lPlayStart));//Add this many milliseconds onto the time stamp.
            // The span is in the stamp now, so the start mark moves to its end.
            calStreamBegan = (Calendar) calPauseBegan.clone();
        } catch (Exception e) {
            Toast.makeText(IboxPlaybackAct.this, "Something went wrong. Please restart app and try again.", Toast.LENGTH_LONG).show();
            return;//Time stamp is left at the same value it was when the player was first initiated.
        }

        this.sTimeStamp = oSDFormatter.format(oDate.getTime());
        PrefStore oP = new PrefStore(getApplicationContext());
        oP.PutString("TimeStamp", sTimeStamp);//Write new value of TS to the preferences store.
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Intercepts non-media keys from the remote/wireless keyboard
        // Without a token nothing plays: Stop still leaves, and the other keys do their default.
        if (player == null && keyCode != KeyEvent.KEYCODE_MEDIA_STOP) return super.onKeyDown(keyCode, event);
        switch (keyCode) {

            //Rewind button functions
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                rewindPopup.showAtLocation(simpleExoPlayerView, Gravity.CENTER, 0, 0);
                return true;

            //Stop video and exit
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (player != null) player.stop();
                // Finishing runs onPause, which saves the current position through manageTimeStamp.
                finish();
                return true;


            //Toggle pause/play
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (!bIsPaused) {
                    // stop() drops the loaded stream rather than just halting it, so
                    // resumeIfPaused has to rebuild the stream from the advanced stamp.
                    player.stop();
                    bIsPaused = true;
                    calPauseBegan = Calendar.getInstance();//The value of TS will change by the difference between the time this stream was started, and the time now and this is saved to file when the activity is closed.
                    Toast.makeText(getApplicationContext(), "PAUSED", Toast.LENGTH_LONG).show();
                } else {
                    resumeIfPaused();
                }
                return true;

            //Pause video
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (!bIsPaused) {
                    player.stop();
                    bIsPaused = true;
                    calPauseBegan = Calendar.getInstance();
                    Toast.makeText(getApplicationContext(), "PAUSED", Toast.LENGTH_LONG).show();
                }
                return true;

            //Resume video
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (bIsPaused) {
                    resumeIfPaused();
                }
                return true;

            //Forward button functions
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                forwardPopup.showAtLocation(simpleExoPlayerView, Gravity.CENTER, 0, 0);
                return true;


            case KeyEvent.KEYCODE_SPACE://used on the wireless keyboard
            case KeyEvent.KEYCODE_ENTER://used on the wireless keyboard
            case KeyEvent.KEYCODE_MENU://used on the wireless keyboard
            case KeyEvent.KEYCODE_DPAD_CENTER:
                MakeTheToast(sChanCode);
                return true;


            default:
                return super.onKeyDown(keyCode, event);

        }

    }


    private void resumeIfPaused() {
        //If the play button is pushed and the timestamp is currently paused, resume from the paused point.
        String ptrn = "ddMMyyyyHHmm";
        SimpleDateFormat oSDFormatter = new SimpleDateFormat(ptrn);
        Calendar oDate = Calendar.getInstance();

        try {
            oDate.setTime(oSDFormatter.parse(sTimeStamp));//Parse the current time stamp.
        } catch (ParseException e) { return; }

        // Only the time played before the pause is added, not the pause itself. Example: after 8
        // minutes of play and a 20 minute pause, resuming moves the stamp forward 8 minutes.
        long lPlayEnd = calPauseBegan.getTimeInMillis();
        long lPlayStart = calStreamBegan.getTimeInMillis();
        oDate.add(Calendar.MILLISECOND, (int) (lPlayEnd - lPlayStart));//Add this many milliseconds onto the time stamp.

        this.sTimeStamp = oSDFormatter.format(oDate.getTime());

        //Rebuild the channel URL based on the channel code provided, and the updated time stamp.
        hlsVideoUri = makeChanURL();

        // Pausing went through stop(), so resuming always prepares a fresh source built from the
        // new URL.
        player.stop();
        // Prepare the player with the source.
        HlsMediaSource videoSourcePlay = getHlsMediaSource(mainHandler, dataSourceFactory);
        player.prepare(videoSourcePlay);

        simpleExoPlayerView.requestFocus();

        // bIsPaused is not cleared here. onPlayerStateChanged clears it once the new source
        // reaches STATE_READY.
        player.setPlayWhenReady(true);//Start the video

        //Set the start time when the (re)play was instigated.  This in used in the manageTimeStamp() function.
        calStreamBegan = Calendar.getInstance();
        // The played span is in the stamp, so a second press before the stream is ready adds nothing.
        calPauseBegan = (Calendar) calStreamBegan.clone();

    }

    //Manage the user rewinding or forwarding a quantity of minutes.  Positive quantity to forward, negative quantity to rewind.
    private void scrubVideo(int nMinutes) {
        String ptrn = "ddMMyyyyHHmm";
        SimpleDateFormat oSDFormatter = new SimpleDateFormat(ptrn);
        Calendar oDate = Calendar.getInstance();

        try {
            oDate.setTime(oSDFormatter.parse(sTimeStamp));//Parse the current time stamp.
        } catch (ParseException e) { return; }

        //Add nMinutes to the milliseconds that the currently playing video had already been played.
        long lPlayEnd = Calendar.getInstance().getTimeInMillis();//The time now is NOT necessarily the time it was paused. It'll merely be the time that the video was originally scrubbed.
        long lPlayStart = calStreamBegan.getTimeInMillis();
        lPlayEnd = bIsPaused ? calPauseBegan.getTimeInMillis() : lPlayEnd;

        int nShiftMs = (nMinutes * 60 * 1000);       //Do the ms adjustment in one hit.
        // Example: rewinding 15 minutes after 5 minutes of play gives -900000 + 300000 = -600000
        // ms, a net move back of 10 minutes. While paused, play time ends at the pause rather than
        // now.
        oDate.add(Calendar.MILLISECOND, (int) (nShiftMs + (lPlayEnd - lPlayStart)));//Add this many milliseconds onto the time stamp.

        this.sTimeStamp = oSDFormatter.format(oDate.getTime());


        //Playback the video as in onCreate()


        player.stop();

        //Rebuild the channel URL based on the channel code provided, and the updated time stamp.
        hlsVideoUri = makeChanURL();

        // Prepare the player with the source.
        HlsMediaSource videoSourceScrub = getHlsMediaSource(mainHandler, dataSourceFactory);
        player.prepare(videoSourceScrub);
        simpleExoPlayerView.requestFocus();
        player.setPlayWhenReady(true);//Start the video
        bIsPaused = false;
        // The played span is already folded into the stamp, so the clock restarts here. Keeping
        // the old start would count that span twice on the next save.
        calStreamBegan = Calendar.getInstance();

        String sQualifier = nMinutes < 0 ? "Back " : "Forward ";
        // Only the magnitude is shown, since the direction is carried by sQualifier.
        nMinutes = nMinutes < 0 ? nMinutes * -1 : nMinutes;

        Toast.makeText(getApplicationContext(), sQualifier + Integer.toString(nMinutes) + (nMinutes == 1 ? " minute" : " minutes"), Toast.LENGTH_LONG).show();

    }



    private void MakeTheToast(String CHAN_CODE) {
        String BASE_URL2 = "http://www.media-host.example/rayon/GtvGetOneChan.aspx?chan=";
        mProgInfoDownloader = new ProgInfoDownloader();
        // The null second parameter means no cookie header is sent.
        mProgInfoDownloader.execute(BASE_URL2 + CHAN_CODE, null);
    }


    /**
     * Fetches programme info for a channel off the UI thread. Params are the URL and an optional
     * cookie. A null result means no toast is shown.
     */
    private class ProgInfoDownloader extends AsyncTask<String, Void, String> {
        private String mUrl;

        protected String doInBackground(String... pstrings) {
            AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = pstrings[0];
            HttpGet getRequest = new HttpGet(mUrl);
            if (pstrings.length > 1) {
                //If the params array is longer than one entry, the second entry is ASSUMED to be a cookie
                String sCookie = pstrings[1];
                if (null != sCookie) {
                    getRequest.setHeader("cookie", sCookie);
                }
            }

            try {
                HttpResponse response = client.execute(getRequest);

                final int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 yields null, and no toast is shown.
                if (statusCode != HttpStatus.SC_OK) {
                    return null;
                }

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder str = new StringBuilder();
                        String line = null;
                        // readLine strips line breaks, so the body is joined into one line and its
                        // fields must be separated by "~", not by newlines.
                        while ((line = in.readLine()) != null) {
                            str.append(line);
                        }

                        inputStream.close();
                        client.close();
                        return str.toString();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }
            } catch (IOException e) {
                getRequest.abort();
            } catch (IllegalStateException e) {
                getRequest.abort();
            } catch (Exception e) {
                getRequest.abort();
            } finally {
                if (client != null) {
                    client.close();
                }
            }
            return null;
        }

        protected void onPostExecute(String result) {
            //Only fire the Toast when a valid programme info result was returned
            if (null != result && result.contains("~")) {
                try {
                    String[] paramArray = result.split("~");
                    LayoutInflater inflater = getLayoutInflater();
                    View layout2 = inflater.inflate(R.layout.chan_playback_toast, (ViewGroup)findViewById(R.id.toastOuter));

                    ImageView imgView = (ImageView)layout2.findViewById(R.id.toastThumb);
                    ImageLoader.getInstance().displayImage(paramArray[0], imgView);
                    TextView txtOne = (TextView)layout2.findViewById(R.id.toastDayName);
                    txtOne.setText(sDayName);
                    TextView txtTwo = (TextView)layout2.findViewById(R.id.toastTitle);
                    txtTwo.setText(sDisplayTime + "  " + sProgName);
                    TextView txtThree = (TextView)layout2.findViewById(R.id.toastSubtitle);
                    txtThree.setText(sProgDesc);

                    //Set the gravity to TOP with no offset.
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.setView(layout2);
                    fireLongToast();

                } catch (Exception e) {
                }
            }
        }
    }



    private void fireLongToast() {
        //How many times will the short toast fire
        final int nTimes = 5;
        //The delay in ms between each firing of the toast
        final int nSleep = 1850;

        // Each pass re-shows the same toast. Five shows 1850 ms apart keep it up for about 9.25 s.
        //Push to the non-UI thread to handle the loop to avoid freezing the screen
        Thread t = new Thread() {
            @Override
            public void run() {
                int x = 0;
                while (x < nTimes) {
                    try {
                        toast.show();
                        sleep(nSleep);
                        ++x;
                    } catch (Exception e) {
                        // Interrupting the thread ends the loop early.
                        break;
                    }
                }
            }
        };t.start();
    }



    //Create the channel playback URL, reusing the time stamp
    private String makeChanURL() {
        // The position is carried only in this URL. Every change to sTimeStamp needs a new URL and
        // a newly prepared source before it takes effect.
        return "https://www.media-host.example/rayon/variantPBG/" + this.sChanCode + "/" + this.sDevToken + "/" + this.sTimeStamp + "/var.m3u8";
    }



    private boolean GetToken() {
        //Called from onCreate to ensure that the token to access the production server has been obtained.
        SharedPreferences oPrefs = getSharedPreferences("ie.valvovo.andtv.perfs", Activity.MODE_PRIVATE);
        if (!oPrefs.contains("TokenAC")) {
            //Preference does not exist, and token has not been obtained.
            return false;
        }

        //If the token has already been obtained, validate it as not empty, and store it to a local var
        sDevToken = oPrefs.getString("TokenAC", "");
        // Returns false both when the key is missing and when it holds an empty string. onCreate
        // then skips all player setup and player stays null, which is why onPause and onDestroy
        // check for null.
        return !(sDevToken.length() < 1);
    }




    public boolean IsTablet() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float scaleFactor = metrics.density;
        // Example: 1920x1080 at density 2.0 is 960x540 dp, and 960 reaches 700, so it counts as a
        // tablet. Either dimension suffices, so orientation does not matter.
        int widthDp = (int)(widthPixels / scaleFactor);
        int heightDp = (int)(heightPixels / scaleFactor);
        int nMinDimension = 700;
        boolean bIsTablet = false;
        if (widthDp >= nMinDimension || heightDp >= nMinDimension) {
            bIsTablet = true;
        } else {
            bIsTablet = false;
        }
        return bIsTablet;
    }


    float GetDiff(float f1, float f2) {
        // Absolute difference: GetDiff(3, 7) and GetDiff(7, 3) both give 4.
        return f1 < f2 ? f2 - f1 : f1 - f2;
    }
}
