// Stand-in (stubs/) for CWAC Wakeful's AlarmReceiver: records each alarm and hands it to the AlarmListener named in the Intent; not the real library.
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences(WakefulIntentService.NAME, Context.MODE_PRIVATE).edit()
                .putLong(WakefulIntentService.LAST_ALARM, System.currentTimeMillis()).apply();

        String listenerClass = intent.getStringExtra(WakefulIntentService.EXTRA_LISTENER);
        if (listenerClass == null) return;
        try {
            WakefulIntentService.AlarmListener listener = (WakefulIntentService.AlarmListener)
                    Class.forName(listenerClass).getDeclaredConstructor().newInstance();
            listener.sendWakefulWork(context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e("AlarmReceiver", "Cannot build alarm listener " + listenerClass, e);
        }
    }
}
