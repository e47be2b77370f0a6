/*
 * Shows history charts for outdoor climate, heating and hot water in a WebView that loads local
 * HTML pages. Each spinner change reloads the page picked by the type spinner. The page then calls
 * back through the JavaScript interface named ICOM into one of the getStats methods. Those methods
 * read ClimatDB records for the day span chosen in the time spinner and return them as text: one
 * '|'-terminated record each, with ';'-separated fields.
 */
package com.valdatix.gc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdatix.gc.db.ClimatDB;
import com.valdatix.gc.lux.LuxData;

import java.util.List;

public class StatsActivity extends AppCompatActivity {

    public static final int STAT_TYPE_CLIMAT = 1;
    public static final int STAT_TYPE_HEATING = 2;
    public static final int STAT_TYPE_WATER = 3;

    private ClimatDB db;
    private WebView webview;
    private Spinner spTimes;
    private Spinner spTypes;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);

        db = ClimatDB.getInstance(this);
        // admob
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(adRequest);

        spTimes = (Spinner) findViewById(R.id.times);
        // Both spinners reload the whole page on any selection, and also when the selection is
        // cleared.
        spTimes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                loadStats();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                loadStats();
            }
        });

        spTypes = (Spinner) findViewById(R.id.statsType);
        spTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                loadStats();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                loadStats();
            }
        });


        webview = (WebView) findViewById(R.id.webView);
        // Exposes this activity's @JavascriptInterface methods to page script as ICOM; JavaScript
        // is enabled below so the pages can call them.
        webview.addJavascriptInterface(this, "ICOM");
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(false);

        webview.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location access to the requesting origin without remembering it, so the
                // prompt never reaches the user.
                callback.invoke(origin, true, false);
            }

            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to the log as source:line > message; returning true
                // marks it as handled.
                Log.i("CLIMAT", consoleMessage.sourceId()+":"+consoleMessage.lineNumber()+" > "+consoleMessage.message());
                return true;
            }
        });
    }

    /**
     * Loads stats url from resource
     */
    public void loadStats() {
        int pos = spTypes.getSelectedItemPosition();
        Log.i("CLIMAT", "Pos: " + pos);
        // Positions 0 to 2 map to the climate, heating and water pages; any other position leaves
        // the current page in place.
        switch (pos) {
            case 0:
                webview.loadUrl("file:///android_asset/stats_climat.html");
                break;
            case 1:
                webview.loadUrl("file:///android_asset/stats_heating.html");
                break;
            case 2:
                webview.loadUrl("file:///android_asset/stats_water.html");
                break;
        }
    }

    /**
     * Get stats climat of last n days
     * @return stat data
     */
    @JavascriptInterface
    public String getStatsClimat() {
        int n = 1;
        // Maps position to days: 0 to 1, 1 to 2, 2 to 7 and 3 to 30; any other position keeps 1
        // day.
        switch (spTimes.getSelectedItemPosition()) {
            case 0:
                n=1;
                break;
            case 1:
                n=2;
                break;
            case 2:
                n=7;
                break;
            case 3:
                n=30;
                break;
        }

        List<LuxData> stats = db.getStats(n);
        Log.i("CLIMAT", "Stats: " + stats.size() + " in " + n + " days");

        String data = "";
        for (LuxData s : stats) {
            // Each record is timestamp;outdoor actual;outdoor median;heating threshold followed by
            // '|', as in "t;12.5;10.0;15.0|"; an empty list returns an empty string.
            data += s.getTimestamp() + ";" + s.getTempOutdoorActual()
                    + ";" + s.getTempOutdoorMedian() + ";" + s.getTempHeatingThreshold() + "|";
        }
        return data;
    }

    /**
     * Get stats water of last n days
     * @return stat data
     */
    @JavascriptInterface
    public String getStatsWater() {
        int n = 1;
        switch (spTimes.getSelectedItemPosition()) {
            case 0:
                n=1;
                break;
            case 1:
                n=2;
                break;
            case 2:
                n=7;
                break;
            case 3:
                n=30;
                break;
        }

        List<LuxData> stats = db.getStats(n);
        Log.i("CLIMAT", "Stats: " + stats.size() + " in " + n + " days");

        String data = "";
        for (LuxData s : stats) {
            // The last field is 1 when the record's VD mode is hot water and 0 otherwise, so the
            // page can mark water-heating periods.
            data += s.getTimestamp() + ";" + s.getTempWaterNow()
                    + ";" + s.getTempWaterTarget() + ";"+(s.getVdMode() == LuxData.VD_MODE_HOTWATER ? 1 : 0)+"|";
        }
        return data;
    }

    /**
     * Get stats heating of last n days
     * @return stat data
     */
    @JavascriptInterface
    public String getStatsHeating() {

        int n = 1;
        // Same position-to-days mapping as getStatsClimat.
        switch (spTimes.getSelectedItemPosition()) {
            case 0:
                n=1;
                break;
            case 1:
                n=2;
                break;
            case 2:
                n=7;
                break;
            case 3:
                n=30;
                break;
        }

        List<LuxData> stats = db.getStats(n);
        Log.i("CLIMAT", "Stats: " + stats.size() + " in " + n + " days");

        String data = "";
        for (LuxData s : stats) {
            // Fields are timestamp, preflow, postflow actual, postflow target and a 1 or 0 flag
            // for heating mode, with each record ending in '|'.
            data += s.getTimestamp() + ";" + s.getTempPreflow()
                    + ";" + s.getTempPostflowActual() + ";" + s.getTempPostflowTarget()
                    + ";"+(s.getVdMode() == LuxData.VD_MODE_HEATING ? 1 : 0)+"|";
        }
        return data;
    }
}
