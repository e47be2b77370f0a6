/*
 * Checks that StatsActivity loads the HTML page for the chosen statistics type into its WebView.
 * It also checks that the ICOM JavaScript bridge returns ClimatDB rows for the chosen time span.
 * Rows are stored back-dated, spinners then change type and span, and the bridge strings are
 * compared as "time;fields|" records in time order.
 */
package com.valdatix.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.webkit.WebView;
import android.widget.Spinner;

import com.valdatix.gc.db.ClimatDB;
import com.valdatix.gc.lux.LuxData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StatsActivityTest extends AppTest {

    /**
     * Back-dates the row by agoMillis from the time toContentValues stamped, and returns that time
     * so expected strings can include it.
     */
    private long store(long agoMillis, float waterNow, int vdMode) {
        LuxData data = new LuxData();
        data.setTempWaterNow(waterNow);
        data.setTempWaterTarget(48f);
        data.setVdMode(vdMode);
        ContentValues cv = data.toContentValues();
        long t = cv.getAsLong("t") - agoMillis;
        cv.put("t", t);
        ClimatDB.getInstance(app).put(cv);
        return t;
    }

    private void select(StatsActivity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Runs the queued main-thread work, so the selection's effects, such as a page load, have
        // happened before the test checks them.
        idle();
    }

    @Test
    public void typeLoadsItsPageAndTheBridgeAnswersTheChosenDays() throws Exception {
        // One row is an hour old and one three days old: the default span returns only the recent
        // row, and span position 2 returns both.
        long recent = store(60 * 60 * 1000L, 47.2f, 5);
        long old = store(3 * 24 * 60 * 60 * 1000L, 40f, 0);
        StatsActivity activity = Robolectric.setupActivity(StatsActivity.class);
        WebView web = activity.findViewById(R.id.webView);
        idle();
        assertEquals("file:///android_asset/stats_climat.html", shadowOf(web).getLastLoadedUrl());

        select(activity, R.id.statsType, 2);
        assertEquals("file:///android_asset/stats_water.html", shadowOf(web).getLastLoadedUrl());
        // The asset itself must call ICOM.getStatsWater(), which ties the loaded page to the
        // bridge method tested below.
        try (InputStream page = app.getAssets().open("stats_water.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("ICOM.getStatsWater()"));
        }
        // The object registered as ICOM is the activity itself.
        StatsActivity icom = (StatsActivity) shadowOf(web).getJavascriptInterface("ICOM");
        assertEquals(recent + ";47.2;48.0;1|", icom.getStatsWater());
        select(activity, R.id.times, 2);
        assertEquals(old + ";40.0;48.0;0|" + recent + ";47.2;48.0;1|", icom.getStatsWater());
        // Fields that were never set come back as 0.0.
        assertEquals(old + ";0.0;0.0;0.0;1|" + recent + ";0.0;0.0;0.0;0|", icom.getStatsHeating());
        assertEquals(old + ";0.0;0.0;0.0|" + recent + ";0.0;0.0;0.0|", icom.getStatsClimat());
    }
}
