/*
 * Refreshes the home-screen widgets each time the repeating alarm fires. It first checks the KVDB
 * store for a configured address, and cancels its own alarm when reporting has been turned off. It
 * then runs a LuxReader against the stored IP and port, and once the read finishes it asks both
 * widget providers to redraw.
 */
package com.valdatix.gc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.lux.LuxData;
import com.valdatix.gc.lux.LuxReader;
import com.valdatix.gc.widget.FullTempWidget;
import com.valdatix.gc.widget.TempInfoWidget;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Log.i("CLIMAT", "received alarm");
        KVDB db = KVDB.getInstance(context);
        // Without a stored address there is nothing to read, so the alarm is ignored.
        if (db.hasIP()) {
            if (!db.reportingEnabled()) {
                // Request code 0 and the same AlarmReceiver component match the PendingIntent that
                // BootReceiver schedules, so cancel removes that repeating alarm. The read below
                // still runs this one last time.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.cancel(alarmIntent);
            }


            LuxReader luxReader = new LuxReader(context, db.getIP(), db.getPort()) {

                @Override
                public void onResult(LuxData luxData) {
                    updateWidgets(context);
                }
            };
            luxReader.execute();
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to each widget provider, carrying the ids of all its placed
     * instances, so each provider redraws all of them. MainActivity.updateWidgets does the same
     * from the activity.
     */
    public void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Intent intent = new Intent(context, FullTempWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, FullTempWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);

        intent = new Intent(context, TempInfoWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, TempInfoWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
