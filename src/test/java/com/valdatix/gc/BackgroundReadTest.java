/*
 * Checks the periodic read that runs outside the screens. A boot broadcast schedules a repeating
 * alarm only when reporting is on. Each AlarmReceiver broadcast then reads the local
 * HeatPumpController, stores the sample and updates TempInfoWidget, and it may post a status
 * notification or upload the outdoor temperature. The read runs in the background and posts its
 * result to the main looper, so each test treats one more TempInfoWidget broadcast as the end of a
 * read.
 */
package com.valdatix.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;
import com.valdatix.gc.db.ClimatDB;
import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.db.SingletonHelper;
import com.valdatix.gc.widget.TempInfoWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackgroundReadTest extends AppTest {

    /**
     * Robolectric's view of the alarm service, which records scheduled alarms instead of firing
     * them.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Counts every broadcast so far aimed at TempInfoWidget, so a rise in the count marks a
     * finished read.
     */
    private long widgetUpdates() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getComponent() != null
                && TempInfoWidget.class.getName().equals(i.getComponent().getClassName())).count();
    }

    /** The alarm goes off, as AlarmManager delivers it; its read ends with the widget updates. */
    private void alarmRead() throws Exception {
        // Taken before sending, so a widget update from an earlier read cannot end the wait.
        long before = widgetUpdates();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        waitFor(() -> widgetUpdates() > before);
    }

    @Test
    public void bootSchedulesTheAlarmWhoseReadIsStoredAndUpdatesWidgets() throws Exception {
        startController();
        KVDB.getInstance(app).setReporting(true);
        // Reporting was enabled first, so the boot receiver is expected to schedule the alarm
        // every 15 * 60 * 1000 = 900000 ms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        // fireAlarm sends the alarm's PendingIntent, so the read starts as the system would start
        // it, and the stored sample carries the controller's water temperature 47.2.
        alarms().fireAlarm(alarm);
        waitFor(() -> widgetUpdates() == 1);
        assertEquals(47.2f, ClimatDB.getInstance(app).getStats(1).get(0).getTempWaterNow(), 0.001f);
    }

    @Test
    public void reportingOffCancelsTheAlarmAndBootSchedulesNothing() throws Exception {
        startController();
        // Reporting was never enabled here, so the boot broadcast should leave no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(alarms().peekNextScheduledAlarm());
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 900000,
                PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), 0));
        // The 900000 ms alarm to AlarmReceiver was scheduled by hand; one read with reporting off
        // is expected to cancel it.
        alarmRead();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void changedStatusPostsANotificationThatOpensTheMainScreen() throws Exception {
        startController();
        KVDB.getInstance(app).setNotifyOnStatusChange(true);
        // Status 5 is expected to differ from the stored status and give the text Heating > Hot
        // water, and the last intent the notification opens must be MainActivity.
        controller.calc[119] = 5;
        alarmRead();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Heating > Hot water", shadowOf(n).getContentText());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        // With notifications off the next change posts nothing, yet the new status 7 must still be
        // stored as the last status.
        KVDB.getInstance(app).setNotifyOnStatusChange(false);
        nm.cancelAll();
        controller.calc[119] = 7;
        alarmRead();
        assertEquals(0, shadowOf(nm).size());
        assertEquals(7, KVDB.getInstance(app).getLastStatus());
    }

    @Test
    public void readUploadsTheOutdoorTemperatureWithTheLastLocation() throws Exception {
        // The list is thread-safe because the HttpServer handler adds to it from its own thread
        // while the test thread reads it.
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            // Writes the weather URL template straight into its kv row and closes the database.
            // The singletons are reset afterwards so that the next helper and KVDB are built over
            // the stored row.
            ContentValues cv = new ContentValues();
            cv.put("k", KVDB.WEATHER_URL);
            cv.put("v", "http://127.0.0.1:" + server.getAddress().getPort() + "/setWeather/{id}/{x}/{y}/{type}/{temp}");
            SQLiteDatabase db = SingletonHelper.getInstance(app).getWritableDatabase();
            db.insert("kv", null, cv);
            db.close();
            resetSingletons();
            startController();
            // A current GPS fix at latitude 48.5 and longitude 9.25 becomes the device's last
            // known location.
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(48.5);
            here.setLongitude(9.25);
            here.setTime(System.currentTimeMillis());
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            alarmRead();
            waitFor(() -> received.size() == 1);
            // The id must stay the same from call to call, since the expected path is built from
            // it.
            String id = Helper.getUniqueId(app);
            assertEquals(id, Helper.getUniqueId(app));
            // {x} takes the longitude 9.25 and {y} the latitude 48.5, {type} becomes 0 and {temp}
            // 7.
            assertEquals("POST /setWeather/" + id + "/9.25/48.5/0/7", received.get(0));

            // Without a last known location no upload is expected. The sleep and idle give a late
            // request time to arrive before the count is checked.
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
                alarmRead();
            Thread.sleep(500);
            idle();
            assertEquals(1, received.size());
        } finally {
            server.stop(0);
        }
    }
}
