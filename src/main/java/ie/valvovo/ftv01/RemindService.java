/*
 * Runs on each reminder alarm: it asks DataLayer for the next reminder and, if there is one, opens
 * the ReminderShow activity with its details.
 */
package ie.valvovo.ftv01;

import android.content.Intent;
import android.os.Bundle;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class RemindService extends WakefulIntentService {

    public RemindService() {
        super("RemindService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        RemindProg reminder;

        // Any database failure makes the method return without showing anything.
        try {
            DataLayer dm = new DataLayer(getApplicationContext());
            dm.dbOpen();
            reminder = dm.GetNextReminder();
            dm.dbClose();

        } catch(Exception ex) { return; }

        // When no reminder is returned, there is nothing to show.
        if (reminder == null) return;

        Intent i = new Intent("ie.valvovo.ftv01.ReminderShow");
        // Needed because the activity is started from a service context, not from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();

        //--------- This is how we pass info to the modal dialog ---------
        b.putString("prog", reminder.ProgName);
        b.putString("chan", reminder.ChanName);
        b.putString("time", reminder.ProgTime);
        // The keys prog, chan and time match the ones ReminderShow reads into its dialog.
        i.putExtras(b);
        startActivity(i);
        // ----------------------------------------------------------------
    }
}
