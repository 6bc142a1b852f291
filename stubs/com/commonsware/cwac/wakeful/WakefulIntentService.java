// Stand-in (stubs/) for CWAC Wakeful's WakefulIntentService: runs doWakefulWork under a partial wake lock and arms alarms through AlarmReceiver; not the real library.
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    /** Name of the wake lock and of the SharedPreferences file that records alarms. */
    static final String NAME = "com.commonsware.cwac.wakeful.WakefulIntentService";
    /** SharedPreferences key: time (System.currentTimeMillis()) of the last alarm received. */
    static final String LAST_ALARM = "lastAlarm";
    /** Intent extra: class name of the AlarmListener that AlarmReceiver rebuilds. */
    static final String EXTRA_LISTENER = "com.commonsware.cwac.wakeful.listener";

    private static PowerManager.WakeLock lockStatic;

    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);

        void sendWakefulWork(Context ctxt);

        long getMaxAge();
    }

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    public static void sendWakefulWork(Context ctxt, Class<?> clsService) {
        PowerManager.WakeLock lock = getLock(ctxt);
        lock.acquire();
        try {
            ctxt.startService(new Intent(ctxt, clsService));
        } catch (RuntimeException e) {
            if (lock.isHeld()) lock.release();
            throw e;
        }
    }

    public static void scheduleAlarms(AlarmListener listener, Context ctxt, boolean force) {
        SharedPreferences prefs = ctxt.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        long lastAlarm = prefs.getLong(LAST_ALARM, 0);

        if (force || lastAlarm == 0
                || System.currentTimeMillis() - lastAlarm > listener.getMaxAge()) {
            AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctxt, AlarmReceiver.class);
            i.putExtra(EXTRA_LISTENER, listener.getClass().getName());
            PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            listener.scheduleAlarms(mgr, pi, ctxt);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) lock.release();
        }
    }
}
