/*
 * Drives SettingsActivity through Robolectric. The form is filled in from KVDB, and save writes
 * only the values that parse and schedules or cancels the repeating read alarm. The search scans
 * the Wi-Fi network for a controller on the entered port. Wi-Fi is given a loopback address so the
 * scan stays on 127.0.0.x, where a local HeatPumpController may listen. The search runs in the
 * background, so tests wait on the field text or on the screen finishing.
 */
package com.valdatix.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valdatix.gc.db.KVDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;

public class SettingsActivityTest extends AppTest {

    private String text(SettingsActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private void setText(SettingsActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** The device's Wi-Fi address is loopback, so that a scan tries 127.0.0.x only. */
    private void loopbackWifi() throws Exception {
        // A fresh WifiInfo without an address is what the Wi-Fi off case uses; here it gets
        // 127.0.0.1.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void saveStoresFormAndSchedulesTheAlarm() throws Exception {
        // Stored values fill the form. The bathing target was never set and shows its default
        // 45.0, and reporting shows its default, off.
        KVDB db = KVDB.getInstance(app);
        db.setIP("127.0.0.1");
        db.setPort(1234);
        db.setWaterTarget(44f);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("127.0.0.1", text(activity, R.id.etIP));
        assertEquals("1234", text(activity, R.id.etPort));
        assertEquals("44.0", text(activity, R.id.etWaterTarget));
        assertEquals("45.0", text(activity, R.id.etWaterTargetBathing));
        assertFalse(((CheckBox) activity.findViewById(R.id.cbReporting)).isChecked());

        // The port "port" and the bathing text "warm" must leave the stored 1234 and 45 in place,
        // while 42.5 parses and replaces 44.
        setText(activity, R.id.etPort, "port");
        setText(activity, R.id.etWaterTarget, "42.5");
        setText(activity, R.id.etWaterTargetBathing, "warm");
        ((CheckBox) activity.findViewById(R.id.cbReporting)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cbStatusChange)).setChecked(true);
        // click searches the whole window for the button labelled with settings_save.
        click(activity.getWindow().getDecorView(), R.string.settings_save);

        assertEquals(1234, db.getPort());
        assertEquals(42.5f, db.getWaterTarget(), 0f);
        assertEquals(45f, db.getWaterTargetBathing(), 0f);
        assertTrue(db.reportingEnabled());
        assertTrue(db.notifyOnStatusChange());
        // Saving with reporting on schedules an ELAPSED_REALTIME_WAKEUP alarm every 900000 ms
        // aimed at AlarmReceiver, and then starts MainActivity.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((CheckBox) activity.findViewById(R.id.cbReporting)).setChecked(false);
        // Saving again with reporting off must cancel that alarm.
        click(activity.getWindow().getDecorView(), R.string.settings_save);
        assertFalse(db.reportingEnabled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void searchFindsTheControllerAndCloses() throws Exception {
        loopbackWifi();
        controller = new controller.HeatPumpController(0).start();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        setText(activity, R.id.etPort, "" + controller.getPort());
        click(activity.getWindow().getDecorView(), R.string.settings_search);
        waitFor(activity::isFinishing);
        assertEquals("127.0.0.1", KVDB.getInstance(app).getIP());
        assertEquals(controller.getPort(), KVDB.getInstance(app).getPort());
    }

    @Test
    public void searchReportsNoneNoWifiWifiOffAndStopsWithTheScreen() throws Exception {
        // The port is freed before the search, so no host answers; the field then shows
        // settings_search_none and no IP is stored.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        loopbackWifi();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        setText(activity, R.id.etPort, "" + port);
        click(activity.getWindow().getDecorView(), R.string.settings_search);
        waitFor(() -> app.getString(R.string.settings_search_none).equals(text(activity, R.id.etIP)));
        assertFalse(KVDB.getInstance(app).hasIP());

        controller = new controller.HeatPumpController(0).start();
        // This screen starts a search that could find the controller but is paused and stopped at
        // once. The field shows settings_search_none, and even after 300 ms and an idle no IP is
        // stored and the screen does not finish.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        setText(screen.get(), R.id.etPort, "" + controller.getPort());
        click(screen.get().getWindow().getDecorView(), R.string.settings_search);
        screen.pause().stop();
        assertEquals(app.getString(R.string.settings_search_none), text(screen.get(), R.id.etIP));
        Thread.sleep(300);
        idle();
        // getIP returns null here because the ip key was never written, unlike an IP stored as an
        // empty string.
        assertNull(KVDB.getInstance(app).getIP());
        assertFalse(screen.get().isFinishing());

        // A WifiInfo with no address counts as Wi-Fi off, and the search shows
        // settings_search_err.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        SettingsActivity wifiOff = Robolectric.setupActivity(SettingsActivity.class);
        click(wifiOff.getWindow().getDecorView(), R.string.settings_search);
        waitFor(() -> app.getString(R.string.settings_search_err).equals(text(wifiOff, R.id.etIP)));

        SettingsActivity noWifi = Robolectric.setupActivity(SettingsActivity.class);
        ((ShadowContextImpl) Shadow.extract(noWifi.getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
        click(noWifi.getWindow().getDecorView(), R.string.settings_search);
        waitFor(() -> app.getString(R.string.settings_search_err).equals(text(noWifi, R.id.etIP)));
    }
}
