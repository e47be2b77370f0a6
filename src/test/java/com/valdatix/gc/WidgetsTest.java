/*
 * Drives the three home-screen widgets through Robolectric's AppWidgetManager shadow against the
 * running controller. Each widget is bound to an id and sent an update broadcast, and its text is
 * read back from the shadow's views. A button press is a click on such a view followed by polling
 * until the expected text appears; written values are then checked in the controller's arrays. The
 * last test calls onReceive on new widget objects directly to cover a closed controller.
 */
package com.valdatix.gc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valdatix.gc.widget.FullTempWidget;
import com.valdatix.gc.widget.OutdoorWidget;
import com.valdatix.gc.widget.TempInfoWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class WidgetsTest extends AppTest {

    /**
     * The id that place() binds and shown(int) reads.
     */
    private static final int ID = 7;

    private AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app);
    }

    private Intent update(Class<? extends AppWidgetProvider> provider, int id) {
        // The id is bound to the provider before the broadcast, so the shadow holds that widget's
        // views once the provider updates it.
        shadowOf(widgets()).bindAppWidgetId(id, new ComponentName(app, provider));
        // The explicit component and a one-element EXTRA_APPWIDGET_IDS make this the update of
        // exactly one widget.
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
    }

    /**
     * Places the widget and sends its update broadcast. Robolectric hands an explicit broadcast to
     * every receiver of its action, so the other widgets leave, as Android would not call them.
     */
    private void place(Class<? extends AppWidgetProvider> provider) {
        // Only AppWidgetProvider receivers of other classes are removed; other receivers of the
        // app stay registered.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AppWidgetProvider && !provider.isInstance(w.broadcastReceiver)) {
                app.unregisterReceiver(w.broadcastReceiver);
            }
        }
        app.sendBroadcast(update(provider, ID));
    }

    private String shown(int viewId) {
        return shown(ID, viewId);
    }

    private String shown(int widgetId, int viewId) {
        View view = shadowOf(widgets()).getViewFor(widgetId);
        // Returns null while no view exists for the id yet, so waitFor can poll before the first
        // update without failing.
        return view == null ? null : ((TextView) view.findViewById(viewId)).getText().toString();
    }

    private void press(int viewId, int textId, String text) throws Exception {
        // The click fires the view's click action, and the wait covers the controller write and
        // the re-read that follows it.
        shadowOf(widgets()).getViewFor(ID).findViewById(viewId).performClick();
        waitFor(() -> text.equals(shown(textId)));
    }

    @Test
    public void fullTempWidgetShowsAndItsButtonsWrite() throws Exception {
        startController();
        place(FullTempWidget.class);
        // The controller starts at 10 and 480 in tenths, shown as 1.0 °C and 48.0 °C.
        waitFor(() -> "1.0 °C".equals(shown(R.id.widget_temp_heating)));
        assertEquals("48.0 °C", shown(R.id.widget_temp_water));
        assertEquals(app.getString(R.string.main_connect_ok), shown(R.id.widget_text_info));
        // Heating steps by 0.5 and water by 1.0.
        press(R.id.widget_btn_up_heating, R.id.widget_temp_heating, "1.5 °C");
        press(R.id.widget_btn_down_heating, R.id.widget_temp_heating, "1.0 °C");
        press(R.id.widget_btn_up_water, R.id.widget_temp_water, "49.0 °C");
        press(R.id.widget_btn_down_water, R.id.widget_temp_water, "48.0 °C");
        // After one step up and one down, the water target is back at 480.
        assertEquals(480, controller.conf[2]);
    }

    @Test
    public void tempInfoWidgetShowsAllTemperaturesAndATapRefreshes() throws Exception {
        startController();
        place(TempInfoWidget.class);
        waitFor(() -> "Heating".equals(shown(R.id.add_widget_status)));
        assertEquals("47.2 °C", shown(R.id.add_widget_temp_info_water_actual));
        assertEquals("48.0 °C", shown(R.id.add_widget_temp_info_water_target));
        assertEquals("1.0 °C", shown(R.id.add_widget_temp_info_heating_target));
        // Each reading is its tenths divided by ten, for example 312 shown as 31.2 °C.
        assertEquals("31.2 °C", shown(R.id.add_widget_temp_info_preflow));
        assertEquals("30.5 °C", shown(R.id.add_widget_temp_info_postflow_actual));
        assertEquals("31.0 °C", shown(R.id.add_widget_temp_info_postflow_target));
        assertEquals("6.5 °C", shown(R.id.add_widget_temp_info_outdoor_actual));
        assertEquals("4.8 °C", shown(R.id.add_widget_temp_info_outdoor_median));
        assertEquals("18.0 °C", shown(R.id.add_widget_temp_info_heating_threshold));
        controller.calc[119] = 5;
        press(R.id.add_widget_temp_info_container, R.id.add_widget_status, "Water");
    }

    @Test
    public void outdoorWidgetShowsTemperatureAndMedianAndATapRefreshes() throws Exception {
        startController();
        place(OutdoorWidget.class);
        waitFor(() -> "6.5 °C".equals(shown(R.id.add_widget_outdoor_temp)));
        assertEquals("4.8 °C / 24h", shown(R.id.add_widget_outdoor_median));
        controller.calc[15] = -21;
        // A value of -21 tenths must show as "-2.1 °C", checking negative values.
        press(R.id.add_widget_outdoor_temp, R.id.add_widget_outdoor_temp, "-2.1 °C");
    }

    @Test
    public void failedReadsShowDashesHideRowsButKeepATapOrKeepContent() throws Exception {
        startController();
        Intent outdoor = update(OutdoorWidget.class, 1);
        // The first update runs with the controller up, so widget 1 has content before the reads
        // start failing.
        new OutdoorWidget().onReceive(app, outdoor);
        waitFor(() -> "6.5 °C".equals(shown(1, R.id.add_widget_outdoor_temp)));
        // With the server closed, every later read and write fails.
        controller.close();
        new OutdoorWidget().onReceive(app, outdoor);
        new TempInfoWidget().onReceive(app, update(TempInfoWidget.class, 2));
        // The BTN extra "HU" asks for heating up; the write fails, so conf[1] stays at 10 and the
        // heating field shows "-".
        new FullTempWidget().onReceive(app, update(FullTempWidget.class, 3).putExtra("BTN", "HU"));
        waitFor(() -> app.getString(R.string.main_connect_err).equals(shown(3, R.id.widget_text_info)));
        assertEquals("-", shown(3, R.id.widget_temp_heating));
        // The temperature widget hides its container when the read fails.
        assertEquals(View.GONE, shadowOf(widgets()).getViewFor(2)
                .findViewById(R.id.add_widget_temp_info_container).getVisibility());
        // The outdoor widget keeps its last content instead of showing dashes.
        assertEquals("6.5 °C", shown(1, R.id.add_widget_outdoor_temp));
        assertEquals(10, controller.conf[1]);
        startController();
        place(TempInfoWidget.class);
        // Even with a controller running again, widget 2 keeps the action_refresh label; only the
        // tap on it brings back the "Heating" status.
        assertEquals(app.getString(R.string.action_refresh), shown(2, R.id.add_widget_status));
        shadowOf(widgets()).getViewFor(2).findViewById(R.id.add_widget_status).performClick();
        waitFor(() -> "Heating".equals(shown(2, R.id.add_widget_status)));
    }
}
