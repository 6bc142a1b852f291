/*
 * Supplies the alarm schedule and the work dispatch that WakefulIntentService uses to poll for
 * reminders: a wake-up alarm repeating about every two minutes hands work to RemindService.
 */
package ie.valvovo.ftv01;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class RemindListener implements WakefulIntentService.AlarmListener {

    final long iAlarmRepeatInterval = 2*60*1000; // 2 minutes

    @Override
    public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {

        // The first firing comes one minute of elapsed realtime from now; being inexact, later
        // firings may be batched or shifted by the system.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + iAlarmRepeatInterval / 2, iAlarmRepeatInterval, pi);
    }

    @Override
    public void sendWakefulWork(Context context) {
        WakefulIntentService.sendWakefulWork(context, RemindService.class);
    }

    @Override
    public long getMaxAge() {
        // Four minutes, twice the repeat interval.
        return(iAlarmRepeatInterval*2);
    }
}
