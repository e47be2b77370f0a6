/*
 * When received, schedules the repeating AlarmReceiver broadcast, but only if KVDB holds an
 * address and reporting is enabled.
 */
package com.valdatix.gc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdatix.gc.db.KVDB;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Set and used only inside onReceive.
     */
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    public void onReceive(Context context, Intent intent)
    {
        KVDB db = KVDB.getInstance(context);
        if (db.hasIP()) {
            if (db.reportingEnabled()) {
                alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
                // An elapsed-realtime trigger of 0 is already in the past, so the first alarm
                // comes almost at once. After that it repeats roughly every fifteen minutes,
                // waking the device. The system may batch these alarms, so they are not exact.
                alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
            }
        }
    }
}
