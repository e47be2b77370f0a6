/*
 * Drives MainActivity through Robolectric against a HeatPumpController on a free local port. It
 * covers a launch without settings, a read on screen, a refresh, a failed connection and writes
 * from the set buttons. A typed value reaches the controller's conf array in tenths, so 50.5
 * arrives as 505, and each set button also sends the chosen mode spinner position. Reads and
 * writes end in background tasks that post to the main looper, so tests wait on the text shown.
 */
package com.valdatix.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdatix.gc.db.ClimatDB;
import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.widget.FullTempWidget;
import com.valdatix.gc.widget.TempInfoWidget;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void nothingStoredAsksForSettings() throws Exception {
        // No IP is stored and no controller runs, so the screen shows main_connect_conf, offers
        // only the settings button and hides both the function area and the activity icon.
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.main_connect_conf),
                ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());
        View settings = activity.findViewById(R.id.mainShowSettings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.functions).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivActiv).getVisibility());
        // The click must start SettingsActivity, which Robolectric records rather than launches.
        settings.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Enters a value and presses the set button that follows the field. */
    private void set(MainActivity activity, int editId, String value) {
        // Relies on the layout placing each set button directly after its field in the same
        // parent.
        EditText edit = activity.findViewById(editId);
        edit.setText(value);
        ViewGroup parent = (ViewGroup) edit.getParent();
        parent.getChildAt(parent.indexOfChild(edit) + 1).performClick();
    }

    @Test
    public void readShowsValuesStoresSampleAndUpdatesWidgets() throws Exception {
        startController();
        MainActivity activity = launchRead();
        // The texts below are the controller's default readings, each with one decimal and °C.
        assertEquals(app.getString(R.string.main_connect_ok), text(activity, R.id.connection_state));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.functions).getVisibility());
        assertEquals("Water: 47.2 °C (target 48.0 °C)", text(activity, R.id.tempWater));
        assertEquals("Preflow: 31.2 °C", text(activity, R.id.tempPreflow));
        assertEquals("Postflow: 30.5 °C", text(activity, R.id.tempPostflow));
        assertEquals("Postflow target: 31.0 °C", text(activity, R.id.tempPostflowTarget));
        assertEquals("Outdoor: 6.5 °C", text(activity, R.id.tempOutdoor));
        assertEquals("Outdoor median: 4.8 °C", text(activity, R.id.tempOutdoorMedian));
        assertEquals("Heating difference: 1.0 °C", text(activity, R.id.tempHeatingDiff));
        assertEquals("Heating threshold: 18.0 °C", text(activity, R.id.tempHeatingThreshold));
        // The edit field is filled in with the heating difference that was read.
        assertEquals("1.0", text(activity, R.id.setHeatingDiff));
        assertEquals("Heating", text(activity, R.id.activMode));
        assertEquals("01:02:05", text(activity, R.id.activTime));
        // With the default readings the activity icon is visible and animated.
        View icon = activity.findViewById(R.id.ivActiv);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(icon.getAnimation() != null);
        // One read stores exactly one sample in the history.
        assertEquals(1, ClimatDB.getInstance(app).getStats(1).size());
        // Both widget providers must get a broadcast: FullTempWidget through
        // ACTION_APPWIDGET_UPDATE, and TempInfoWidget by its component alone.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                && i.getComponent().getClassName().equals(FullTempWidget.class.getName())));
        assertTrue(sent.stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(TempInfoWidget.class.getName())));

        // conf[3] and conf[4] come back as the heating and water spinner positions, calc[119] set
        // to 5 as the mode Hot water, and with calc[44] set to 0 the icon is expected hidden.
        controller.conf[3] = 3;
        controller.conf[4] = 2;
        controller.calc[44] = 0;
        controller.calc[119] = 5;
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The water spinner reaching position 2 shows that the refresh read has been applied.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.modeWater)).getSelectedItemPosition() == 2);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.modeHeating)).getSelectedItemPosition());
        assertEquals("Hot water", text(activity, R.id.activMode));
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void failedReadShowsError() throws Exception {
        // Binds a free port and closes it again, so nothing listens there and the connection
        // fails.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        KVDB.getInstance(app).setIP("127.0.0.1");
        KVDB.getInstance(app).setPort(port);
        MainActivity activity = launchRead();
        // The error text replaces the connecting text, which ends the wait in launchRead, and the
        // function area stays hidden.
        assertEquals(app.getString(R.string.main_connect_err), text(activity, R.id.connection_state));
        assertEquals(View.GONE, activity.findViewById(R.id.functions).getVisibility());
    }

    @Test
    public void setWaterTargetWritesTargetAndMode() throws Exception {
        startController();
        MainActivity activity = launchRead();
        ((Spinner) activity.findViewById(R.id.modeWater)).setSelection(2);
        set(activity, R.id.setWaterTarget, "50.5");
        // 50.5 reaches conf[2] as 505, and the water spinner position 2 reaches conf[4].
        waitFor(() -> "Water: 47.2 °C (target 50.5 °C)".equals(text(activity, R.id.tempWater)));
        assertEquals(505, controller.conf[2]);
        assertEquals(2, controller.conf[4]);
    }

    @Test
    public void setHeatingDiffWritesDiffAndMode() throws Exception {
        startController();
        MainActivity activity = launchRead();
        ((Spinner) activity.findViewById(R.id.modeHeating)).setSelection(1);
        set(activity, R.id.setHeatingDiff, "-1.5");
        waitFor(() -> "Heating difference: -1.5 °C".equals(text(activity, R.id.tempHeatingDiff)));
        // -1.5 becomes -15 in conf[1], and the heating spinner position 1 goes to conf[3].
        assertEquals(-15, controller.conf[1]);
        assertEquals(1, controller.conf[3]);
    }

    @Test
    public void setHeatingThresholdWritesParameter700() throws Exception {
        startController();
        MainActivity activity = launchRead();
        set(activity, R.id.setHeatingThreshold, "16.5");
        waitFor(() -> "Heating threshold: 16.5 °C".equals(text(activity, R.id.tempHeatingThreshold)));
        // 16.5 becomes 165 in conf[700].
        assertEquals(165, controller.conf[700]);
    }

    @Test
    public void setButtonsIgnoreTextThatIsNoNumberAndSendTheMode() throws Exception {
        startController();
        MainActivity activity = launchRead();
        ((Spinner) activity.findViewById(R.id.modeHeating)).setSelection(1);
        set(activity, R.id.setHeatingDiff, "");
        waitFor(() -> controller.conf[3] == 1);
        ((Spinner) activity.findViewById(R.id.modeWater)).setSelection(2);
        set(activity, R.id.setWaterTarget, "warm");
        waitFor(() -> controller.conf[4] == 2);
        set(activity, R.id.setHeatingThreshold, "");
        // All three values keep the controller's defaults in tenths, 1.0, 48.0 and 18.0, so
        // neither the empty text nor "warm" was written.
        assertEquals(10, controller.conf[1]);
        assertEquals(480, controller.conf[2]);
        assertEquals(180, controller.conf[700]);
    }

    @Test
    public void optionsMenuOpensSettingsAndStatistics() throws Exception {
        // The menu items need no stored settings and no controller, and each must start its own
        // screen.
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_stats);
        assertEquals(StatsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
