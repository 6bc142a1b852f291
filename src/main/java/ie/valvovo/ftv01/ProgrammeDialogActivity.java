/*
 * Shows one programme's details in a dialog-styled activity and offers either a reminder or a
 * playback action, depending on when the programme starts. onCreate reads a serialized Programme
 * from the launching intent, and setUI fills the views; CheckIfLiveTvReqd then decides which of
 * the two buttons to reveal. SaveReminder stores a reminder through DataLayer and, below Android
 * O, schedules the repeating RemindListener alarms that drive RemindService. PlayVideo packs the
 * programme into extras for the playback activity, and it goes ahead only when a non-empty token
 * is stored in shared preferences.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.exoplayer2.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ProgrammeDialogActivity extends Activity {

    /**
     * Five minutes in milliseconds: the grace window in which a programme that has just started
     * still counts as upcoming in CheckIfLiveTvReqd.
     */
    private static final long FREQUENCY = 5 * 60 * 1000;
    private static final int JOB_ID = 777;
    private static final String PROGRAMME = "Programme" ;

    private TextView channel, prog, time, description;
    private Button btPlay, btRemind;

    private Programme programme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_programme_dialog);

        // setUI uses this object without a null check, so the launching intent has to carry a
        // Programme under this key.
        programme = (Programme) getIntent().getSerializableExtra(PROGRAMME);

        setUI();
    }

    private void setUI() {
        channel = (TextView) findViewById(R.id.tvDialogChannel);
        prog = (TextView) findViewById(R.id.tvDialogProg);
        time = (TextView) findViewById(R.id.tvDialogTime);
        description = (TextView) findViewById(R.id.tvDialogDesc);
        btPlay = (Button) findViewById(R.id.btPlay);
        btRemind = (Button) findViewById(R.id.btRemind);

        // Makes the dialog-themed window full width while its height still wraps the content.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        channel.setText(programme.getChannel());
        prog.setText(programme.getTitle());
        time.setText(String.format("%s %s", programme.getStartDay(), programme.getStartTime()));
        description.setText(programme.getDesc());

        // Upcoming or just-started programmes get the reminder button and older ones get the play
        // button; only one of the two is made visible.
        if (CheckIfLiveTvReqd(programme))
        {
            btRemind.setVisibility(View.VISIBLE);
        }
        else
        {
            btPlay.setVisibility(View.VISIBLE);
        }

    }

    public void close(View view) {
        this.finish();
    }

    public void SaveReminder(View view) {

        // The time must be HH:MM, possibly followed by more text, because only the two characters
        // after the colon are read as minutes; "19:30 xyz" gives hour 19 and minute 30.
        String[] splitTime = programme.getStartTime().split(":");
        String sStartMin = splitTime[1].substring(0,2);

        Date sDate = programme.getStartDate();

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(sDate);
        // Keeps the calendar date from getStartDate and replaces its time of day; seconds and
        // milliseconds are cleared so the stored value falls exactly on the minute.
        calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(splitTime[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(sStartMin));
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        long progDiffMillis = calendar.getTimeInMillis();

        long now = new Date().getTime();
        // The value is an absolute epoch time in milliseconds, which is what CreateReminder
        // receives; a start already in the past is rejected before anything is stored.
        if (progDiffMillis < now)
        {
            Toast.makeText(this.getApplicationContext(),"You can only set reminders for programmes that did not started yet.",Toast.LENGTH_LONG).show();
            return;
        }

        try {
            DataLayer dm = new DataLayer(this);
            dm.dbOpen();
            dm.CreateReminder(programme.getCode(), programme.getChannel(), programme.getTitle(), progDiffMillis);
            dm.dbClose();

            // Alarms are scheduled here only below Android O; on newer releases this method stores
            // the reminder and schedules nothing.
            if (Util.SDK_INT < Build.VERSION_CODES.O)
            {
                WakefulIntentService.scheduleAlarms(new RemindListener(), this, false);
            }

            Toast.makeText(this.getApplicationContext(), "Reminder Created", Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            // Any exception from the database work or the scheduling ends here, with only a toast
            // shown.
            Toast.makeText(this.getApplicationContext(), "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
        }
    }

    public void PlayVideo(View view) {

        // Playback needs a stored, non-empty TokenAC; without one, only a toast appears and the
        // dialog stays open.
        if (TokenExists())
        {
            // Starts the playback screen through an action string, not a class reference.
            Intent playVideoIntent = new Intent("ie.valvovo.ftv01.IboxPlaybackAct");
            Bundle b = new Bundle();

            // Programme start date
            Calendar start = Calendar.getInstance();
            start.setTime(programme.getStartDate());

            // Here the start time is read by position, characters 0-1 as the hour and 3-4 as the
            // minute, so it must be a zero-padded HH:MM.
            int nHour = Integer.parseInt(programme.getStartTime().substring(0,2));
            int nMin = Integer.parseInt(programme.getStartTime().substring(3,5));

            Calendar c = Calendar.getInstance();
            // Combines the programme's calendar date with its start hour and minute; milliseconds
            // are left over from the current time, and the minute-level format below ignores them.
            c.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), nHour, nMin,0);
            Date myDate = c.getTime();


            // Gives twelve digits: day, month, four-digit year, hour and minute, so a 19:30 start
            // ends in 1930.
            SimpleDateFormat sdfNow = new SimpleDateFormat("ddMMyyyyHHmm");

            b.putString("chancode", programme.getCode());
            b.putString("timestamp", sdfNow.format(myDate));
            b.putString("displaytime", programme.getStartTime());
            b.putString("progname", programme.getTitle());
            b.putString("progdesc", programme.getDesc());
            b.putString("channame", programme.getChannel());
            b.putString("dayname", programme.getStartDay());
            playVideoIntent.putExtras(b);
            startActivity(playVideoIntent);
            // Removes this dialog from the back stack, so leaving playback does not return to it.
            finish();
        }
        else
        {
            Toast.makeText(this.getApplicationContext(), "Unable to play channel, because you are not logged in.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the start is no earlier than five minutes before now: with now at 20:00, a
     * 19:57 start gives 19:55 <= 19:57, which is true, while a 19:50 start gives false.
     */
    private boolean CheckIfLiveTvReqd(Programme programme) {

        // Programme start date
        Calendar start = Calendar.getInstance();
        start.setTime(programme.getStartDate());

        int nHour = Integer.parseInt(programme.getStartTime().substring(0,2));
        int nMin = Integer.parseInt(programme.getStartTime().substring(3,5));

        Calendar c = Calendar.getInstance();
        c.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), nHour, nMin,0);
        Date progDate = c.getTime();
        Date nowDate = Calendar.getInstance().getTime();

        return (nowDate.getTime() - FREQUENCY <= progDate.getTime());

    }


    /**
     * A missing key and an empty value both count as having no token.
     */
    private boolean TokenExists() {
        SharedPreferences sharedPrefs = getSharedPreferences("ie.valvovo.andtv.perfs", MODE_PRIVATE);
        if (!sharedPrefs.contains("TokenAC")) {
            return false;
        }

        String AC = sharedPrefs.getString("TokenAC", "");
        if (AC.length() < 1) {
            return false;
        }
        return true;
    }
}
