/*
 * Drives the main screen. refresh() reads a LuxData snapshot from the device at the IP and port
 * stored in KVDB and fills the temperature labels, edit fields and mode spinners from it. The set*
 * button handlers queue values on a LuxWriter, execute it, and call refresh() again when it
 * reports back. Speech input goes to the system recognizer, and its text is handed to a Speaker.
 * That Speaker reads the latest LuxData passed in by refresh() and calls back into the change*
 * methods defined in onCreate, which write through LuxWriter as well. refresh() is also where the
 * widgets are updated and where a launch intent carrying LISTEN starts listening automatically.
 */
package com.valdatix.gc;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.lux.LuxConnector;
import com.valdatix.gc.lux.LuxData;
import com.valdatix.gc.lux.LuxReader;
import com.valdatix.gc.lux.LuxWriter;
import com.valdatix.gc.widget.FullTempWidget;
import com.valdatix.gc.widget.TempInfoWidget;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private Button btnShowSettings;
    private TextView connectionState;
    private View functionsContainer;
    private EditText edSetWaterTarget;
    private EditText edSetHeatingDiff;
    private EditText edSetHeatingThreshold;
    private TextView tvTempPreflow;
    private TextView tvTempPostflow;
    private TextView tvTempPostflowTarget;
    private TextView tvTempOutdoor;
    private TextView tvTempOutdoorMedian;
    private TextView tvTempWater;
    private TextView tvHeatingDiff;
    private TextView tvHeatingThreshold;
    private Spinner spModeWater;
    private Spinner spModeHeating;
    private ImageView ivActiv;
    private TextView tvActivMode;
    private TextView tvActivTime;

    /**
     * Created in onCreate and fed by every refresh(). onCreate must run before any refresh.
     */
    private Speaker speaker;

    /**
     * The two request codes only record whether listening came from a button or started
     * automatically. onActivityResult handles both in the same way.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    private final int REQ_CODE_SPEECH_INPUT_INTERSTITIAL = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdRequest adRequest = new AdRequest.Builder().build();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(adRequest);

        btnShowSettings = (Button) findViewById(R.id.mainShowSettings);
        connectionState = (TextView) findViewById(R.id.connection_state);
        functionsContainer = findViewById(R.id.functions);
        edSetWaterTarget = (EditText) findViewById(R.id.setWaterTarget);
        edSetHeatingDiff = (EditText) findViewById(R.id.setHeatingDiff);
        edSetHeatingThreshold = (EditText) findViewById(R.id.setHeatingThreshold);
        tvTempOutdoor = (TextView) findViewById(R.id.tempOutdoor);
        tvTempOutdoorMedian = (TextView) findViewById(R.id.tempOutdoorMedian);
        tvTempPostflow = (TextView) findViewById(R.id.tempPostflow);
        tvTempPostflowTarget = (TextView) findViewById(R.id.tempPostflowTarget);
        tvTempPreflow = (TextView) findViewById(R.id.tempPreflow);
        tvTempWater = (TextView) findViewById(R.id.tempWater);
        tvHeatingDiff = (TextView) findViewById(R.id.tempHeatingDiff);
        tvHeatingThreshold = (TextView) findViewById(R.id.tempHeatingThreshold);
        spModeHeating = (Spinner) findViewById(R.id.modeHeating);
        spModeWater = (Spinner) findViewById(R.id.modeWater);
        ivActiv = (ImageView) findViewById(R.id.ivActiv);
        tvActivMode = (TextView) findViewById(R.id.activMode);
        tvActivTime = (TextView) findViewById(R.id.activTime);

        // Everything that depends on a successful read starts hidden. refresh() shows the parts
        // that apply.
        btnShowSettings.setVisibility(View.GONE);
        functionsContainer.setVisibility(View.GONE);
        tvActivMode.setVisibility(View.GONE);
        tvActivTime.setVisibility(View.GONE);
        ivActiv.setVisibility(View.GONE);
        // Each change callback queues its values on a fresh LuxWriter and executes it. Once the
        // writer reports back, the screen is re-read and the Speaker gets the outcome for the same
        // change code.
        speaker = new Speaker(this) {
            @Override
            public void changeToBathingMode(final int change, final float targetTemp) {
                KVDB db = KVDB.getInstance(MainActivity.this);
                LuxWriter luxWriter = new LuxWriter(db.getIP(), db.getPort()) {
                    @Override
                    public void onResult(Boolean done) {
                        refresh();
                        onChangeResult(change, done);
                    }
                };
                luxWriter.storeWaterTarget(targetTemp);
                // Bathing mode sets the new water target together with MODE_PARTY. Normal mode
                // below pairs the target with MODE_AUTO instead.
                luxWriter.storeModeWater(LuxConnector.MODE_PARTY);
                luxWriter.execute();
            }

            @Override
            public void changeToNormalMode(final int change, final float targetTemp) {
                KVDB db = KVDB.getInstance(MainActivity.this);
                LuxWriter luxWriter = new LuxWriter(db.getIP(), db.getPort()) {
                    @Override
                    public void onResult(Boolean done) {
                        refresh();
                        onChangeResult(change, done);
                    }
                };
                luxWriter.storeWaterTarget(targetTemp);
                luxWriter.storeModeWater(LuxConnector.MODE_AUTO);
                luxWriter.execute();
            }

            @Override
            public void changeToHeatingDiff(final int change, final float targetTemp) {
                KVDB db = KVDB.getInstance(MainActivity.this);
                LuxWriter luxWriter = new LuxWriter(db.getIP(), db.getPort()) {
                    @Override
                    public void onResult(Boolean done) {
                        refresh();
                        onChangeResult(change, done);
                    }
                };
                luxWriter.storeHeatingDiff(targetTemp);
                // Only the heating difference is written here, and the heating mode is left as it
                // is.
                luxWriter.execute();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    public void listen(View v) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        // a null view means the listen was triggered automatically, not by a button
        int requestCode = (v!=null)? REQ_CODE_SPEECH_INPUT : REQ_CODE_SPEECH_INPUT_INTERSTITIAL;
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the heating difference and the heating mode from the spinner, then re-reads the
     * screen.
     */
    public void setHeatingDiff(View v) {
        KVDB db = KVDB.getInstance(this);
        LuxWriter luxWriter = new LuxWriter(db.getIP(), db.getPort()) {
            @Override
            public void onResult(Boolean done) {
                System.out.println("state set heating diff: " + done);
                refresh();
            }
        };
        // Empty or non-numeric text is ignored, as on the settings screen.
        try {
            luxWriter.storeHeatingDiff(Float.parseFloat(edSetHeatingDiff.getText().toString()));
        } catch (NumberFormatException ignore) {}
        // The spinner position is sent as the mode number itself, so the spinner's entries must be
        // in the same order as the device's mode values. The mode is written even when the number
        // field was ignored.
        luxWriter.storeModeHeating(spModeHeating.getSelectedItemPosition());
        luxWriter.execute();
    }

    public void setHeatingThreshold(View v) {
        KVDB db = KVDB.getInstance(this);
        LuxWriter luxWriter = new LuxWriter(db.getIP(), db.getPort()) {
            @Override
            public void onResult(Boolean done) {
                System.out.println("state set heating diff: " + done);
                refresh();
            }
        };
        // If the text does not parse, the writer is executed with nothing queued.
        try {
            luxWriter.storeHeatingThreshold(Float.parseFloat(edSetHeatingThreshold.getText().toString()));
        } catch (NumberFormatException ignore) {}
        luxWriter.execute();
    }

    public void setWaterTarget(View v) {
        KVDB db = KVDB.getInstance(this);
        LuxWriter luxWriter = new LuxWriter(db.getIP(), db.getPort()) {
            @Override
            public void onResult(Boolean done) {
                System.out.println("State set water target: " + done);
                refresh();
            }
        };
        try {
            luxWriter.storeWaterTarget(Float.parseFloat(edSetWaterTarget.getText().toString()));
        } catch (NumberFormatException ignore) {}
        // As with heating, the water spinner's position is used directly as the water mode value.
        luxWriter.storeModeWater(spModeWater.getSelectedItemPosition());
        luxWriter.execute();
    }

    public void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        Intent intent = new Intent(this, FullTempWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(this, FullTempWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        intent = new Intent(this, TempInfoWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, TempInfoWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    public void showSpeechCommands(View v) {
        Intent intent = new Intent(this, SpeechCommandsActivity.class);
        startActivity(intent);
    }

    public void showSettings(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the "connecting" text at once and then reads asynchronously. onResult replaces that
     * text with OK or an error. If no address is stored, the user is pointed to the settings
     * instead.
     */
    private void refresh() {
        connectionState.setText(R.string.main_connect);
        KVDB db = KVDB.getInstance(this);
        if (db.hasIP()) {
            btnShowSettings.setVisibility(View.GONE);
            LuxReader luxReader = new LuxReader(this, db.getIP(), db.getPort()) {

                @Override
                public void onResult(LuxData luxData) {
                    // The Speaker is updated even when the read fails, so voice commands never act
                    // on an older snapshot.
                    speaker.setLuxData(luxData);
                    if (luxData == null) {
                        connectionState.setText(R.string.main_connect_err);
                        functionsContainer.setVisibility(View.GONE);
                        tvActivMode.setVisibility(View.GONE);
                        tvActivTime.setVisibility(View.GONE);
                        ivActiv.setVisibility(View.GONE);
                    } else {
                        functionsContainer.setVisibility(View.VISIBLE);
                        connectionState.setText(R.string.main_connect_ok);
                        edSetWaterTarget.setText("" + luxData.getTempWaterTarget());
                        edSetHeatingDiff.setText("" + luxData.getTempDiffHeating());
                        edSetHeatingThreshold.setText("" + luxData.getTempHeatingThreshold());
                        tvTempWater.setText(getResources().getString(R.string.main_temp_water, luxData.getTempWaterNow(), luxData.getTempWaterTarget()));
                        tvTempPreflow.setText(getResources().getString(R.string.main_temp_preflow, luxData.getTempPreflow()));
                        tvTempPostflow.setText(getResources().getString(R.string.main_temp_postflow, luxData.getTempPostflowActual()));
                        tvTempPostflowTarget.setText(getResources().getString(R.string.main_temp_postflow_target, luxData.getTempPostflowTarget()));
                        tvTempOutdoor.setText(getResources().getString(R.string.main_temp_outdoor_actual, luxData.getTempOutdoorActual()));
                        tvTempOutdoorMedian.setText(getResources().getString(R.string.main_temp_outdoor_median, luxData.getTempOutdoorMedian()));
                        tvHeatingDiff.setText(getResources().getString(R.string.main_temp_heating_diff, luxData.getTempDiffHeating()));
                        tvHeatingThreshold.setText(getResources().getString(R.string.main_temp_heating_threshold, luxData.getTempHeatingThreshold()));
                        spModeHeating.setSelection(luxData.getModeHeating());
                        spModeWater.setSelection(luxData.getModeWater());
                        if (luxData.isVdActiv()) {
                            Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate);
                            ivActiv.startAnimation(anim);
                            ivActiv.setVisibility(View.VISIBLE);
                        } else {
                            ivActiv.setVisibility(View.GONE);
                        }
                        // A mode beyond the end of the name array shows the last entry. For
                        // example, with 5 names a mode of 7 becomes index 4.
                        String[] vd_modes = getResources().getStringArray(R.array.vd_mode);
                        int act = luxData.getVdMode();
                        if (act >= vd_modes.length) {
                            act = vd_modes.length - 1;
                        }
                        tvActivMode.setText(vd_modes[act]);
                        tvActivMode.setVisibility(View.VISIBLE);
                        // INVISIBLE, unlike GONE, keeps the label's space in the layout, so the
                        // rows below do not shift when no time is shown.
                        if (luxData.getVdTimeInSec() > 1) {
                            tvActivTime.setText(luxData.getVdTimeInSecFormat());
                            tvActivTime.setVisibility(View.VISIBLE);
                        } else {
                            tvActivTime.setVisibility(View.INVISIBLE);
                        }
                        if (getIntent().getBooleanExtra("LISTEN", false)) {
                            // The extra is removed before listening. Otherwise any later refresh,
                            // such as onStart after returning from the recognizer, would start
                            // listening again.
                            getIntent().removeExtra("LISTEN");
                            listen(null);
                        }
                        // Widgets are refreshed only after a successful read.
                        updateWidgets();
                    }
                }
            };
            luxReader.execute();
        } else {
            connectionState.setText(R.string.main_connect_conf);
            btnShowSettings.setVisibility(View.VISIBLE);
            functionsContainer.setVisibility(View.GONE);
            tvActivMode.setVisibility(View.GONE);
            tvActivTime.setVisibility(View.GONE);
            ivActiv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            refresh();
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_stats) {
            Intent intent = new Intent(this, StatsActivity.class);
            startActivity(intent);
        } else {
            // Items not handled here go to the default handling, whose result is returned.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT:
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first result is used. The recognizer orders its results by
                    // confidence, so this is its best guess.
                    String resultString = result.get(0);
                    speaker.listen(resultString);
                }
                break;
            case REQ_CODE_SPEECH_INPUT_INTERSTITIAL:
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String resultString = result.get(0);
                    speaker.listen(resultString);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Speaker is notified after the activity's own teardown.
        speaker.onDestroy();
    }
}
