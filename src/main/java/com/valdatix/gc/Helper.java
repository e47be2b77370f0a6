/*
 * Holds static helpers shared across the app. One keeps a per-install id in a file in the app's
 * private files directory. Another turns a new system status into a notification, but only when
 * that status differs from the last one stored in KVDB and notifications are enabled there.
 */
package com.valdatix.gc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.valdatix.gc.db.KVDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Helper {

    private static final String TAG = "COMMON SERVICE";

    /**
     * Returns the first line of the id file, creating that file with a freshly generated id on
     * first use. Any I/O failure is logged and gives "". An existing but empty file gives null,
     * because readLine returns null at end of file.
     */
    public static String getUniqueId(Context context) {
        String filePath = context.getFilesDir().getPath() + "/myuniquefluxid";
        File idFile = new File(filePath);
        String id = "";
        try {
            if (idFile.exists()) {
                RandomAccessFile raf = new RandomAccessFile(idFile,"r");
                id = raf.readLine();
                raf.close();
            } else {
                id = gen();
                RandomAccessFile raf = new RandomAccessFile(idFile,"rw");
                // Truncates the file so that the new id is the only thing in it.
                raf.setLength(0);
                // writeBytes keeps only the low byte of each char. This is enough here because the
                // generated id is plain ASCII.
                raf.writeBytes(id);
                raf.close();
            }
            return id;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Gives "flux_" plus a number between t and 2t, where t is the current time in ms. For
     * example, t = 1000 and random = 0.5 give round(1000 + 500), so "flux_1500".
     */
    private static String gen() {
        return "flux_" + Math.round(System.currentTimeMillis() + System.currentTimeMillis() * Math.random());
    }

    /**
     * The new status is stored whether or not a notification is shown. So if notifications are
     * switched on later, they compare against the latest status rather than an old one.
     */
    public static void compareSystemStatus(Context context, KVDB db, int vdModeNew) {
        int vdModeOld = db.getLastStatus();
        if (db.notifyOnStatusChange()) {
            if (vdModeOld != vdModeNew) {
                showNotification(context, vdModeOld, vdModeNew);
            }
        }
        db.setLastStatus(vdModeNew);
    }

    /**
     * Both modes are used as indexes into R.array.vd_mode, so each must lie within that array.
     * Unlike MainActivity.refresh, nothing here clamps them.
     */
    private static void showNotification(Context context, int vdModeOld, int vdModeNew) {
        String[] vd_modes = context.getResources().getStringArray(R.array.vd_mode);
        String vdOld = vd_modes[vdModeOld];
        String vdNew = vd_modes[vdModeNew];
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_64)
                        .setContentTitle(vdNew)
                        .setContentText(vdOld + " > " + vdNew);
        Intent resultIntent = new Intent(context, MainActivity.class);
        // The back stack is built from MainActivity's declared parents, so pressing Back after
        // tapping the notification goes up the app's hierarchy instead of leaving it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is always 0, so each status change replaces the previous
        // notification instead of adding another.
        mNotificationManager.notify(0, mBuilder.build());
    }
}
