/*
 * Lets the user edit the connection, reporting and water-target settings kept in KVDB, and find
 * the server address by scanning the network. onCreate fills the form from KVDB. saveAndTry writes
 * the form back, schedules or cancels the fifteen-minute reporting alarm when the checkbox differs
 * from the stored flag, and then opens MainActivity. searchNetwork runs a LuxScanner whose
 * callbacks write status text into the IP field. onStop cancels a scan that is still running.
 */
package com.valdatix.gc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.lux.LuxScanner;

@SuppressWarnings("deprecation")
public class SettingsActivity extends AppCompatActivity {

    /**
     * Schedules and cancels the repeating broadcast to AlarmReceiver that drives reporting.
     */
    private AlarmManager alarmMgr;
    private CheckBox cbReporting;
    private CheckBox cbNotifySC;
    private EditText edIP;
    private EditText edPort;
    private EditText edWT;
    private EditText edWTB;
    /**
     * Scan started by searchNetwork, kept so onStop can cancel it while it is still running.
     */
    private LuxScanner luxScanner;


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

        edIP = (EditText) findViewById(R.id.etIP);
        edPort = (EditText) findViewById(R.id.etPort);
        edWT = (EditText) findViewById(R.id.etWaterTarget);
        edWTB = (EditText) findViewById(R.id.etWaterTargetBathing);
        cbReporting = (CheckBox) findViewById(R.id.cbReporting);
        cbNotifySC = (CheckBox) findViewById(R.id.cbStatusChange);

        KVDB db = KVDB.getInstance(this);
        // IP and port are shown only when they are stored, so those fields otherwise stay empty,
        // while the water targets and checkboxes are always filled from KVDB.
        if(db.hasIP()) edIP.setText(db.getIP());
        if(db.hasPort()) edPort.setText(""+db.getPort());
        edWT.setText(""+db.getWaterTarget());
        edWTB.setText(""+db.getWaterTargetBathing());
        cbReporting.setChecked(db.reportingEnabled());
        cbNotifySC.setChecked(db.notifyOnStatusChange());
    }

    /**
     * Save form and show main screen
     * 
     * @param view view
     */
    public void saveAndTry(View view){
        String ip = edIP.getText().toString();
        String port = edPort.getText().toString();
        String wt = edWT.getText().toString();
        String wtb = edWTB.getText().toString();
        boolean rep = cbReporting.isChecked();
        boolean notifySC = cbNotifySC.isChecked();

        KVDB db = KVDB.getInstance(this);

        // The checkbox is compared with the stored flag before setReporting below, so the alarm is
        // scheduled only on a change from off to on and cancelled only on a change from on to off.
        // Saving twice with the box ticked does not schedule it again.
        if(rep && !db.reportingEnabled()){
            // not enabled before
            Log.i("CLIMAT", "enable reporting");
            // A trigger time of 0 on the elapsed-realtime clock is already past, so the first
            // broadcast is due at once, then about every fifteen minutes, waking the device.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0));
        }else if(!rep && db.reportingEnabled()){
            // disable
            Log.i("CLIMAT", "disable reporting");
            // Uses the same request code and the same target intent as scheduling, so this
            // PendingIntent matches the scheduled one and the cancel reaches that alarm.
            alarmMgr.cancel(PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0));
        }
        db.setReporting(rep);
        db.setNotifyOnStatusChange(notifySC);

        // An empty field keeps the stored value, and text that does not parse as a number is
        // dropped without notice, so port "80a" leaves the old port in place.
        if (ip != null && !"".equals(ip)) db.setIP(ip);
        if (port != null && !"".equals(port)) {
            try {
                db.setPort(Integer.parseInt(port));
            } catch (NumberFormatException ignore) {}
        }
        if (wt != null && !"".equals(wt)) {
            try {
                db.setWaterTarget(Float.parseFloat(wt));
            } catch (NumberFormatException ignore) {}
        }
        if (wtb != null && !"".equals(wtb)) {
            try {
                db.setWaterTargetBathing(Float.parseFloat(wtb));
            } catch (NumberFormatException ignore) {}
        }

        // The main screen opens after saving even when some fields were not stored.
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    /**
     * Scan network for webserver
     * 
     * @param v view
     */
    public void searchNetwork(View v) {
        final KVDB db = KVDB.getInstance(this);
        // Starts from the stored port and switches to the typed port when it parses, so the scan
        // probes the port currently shown in the form.
        int port = db.getPort();
        String portStr = edPort.getText().toString();
        if (portStr != null && !"".equals(portStr)) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException ignore) {
            }
        }
        luxScanner = new LuxScanner(this, port) {
            @Override
            public void onSuccess(String ip) {
                edIP.setText(ip);
                db.setIP(ip);
                // this.port is the scanner's own port field, not the local variable, so the stored
                // port follows the value the scanner holds.
                db.setPort(this.port);
                // Closes the settings screen after a hit; the found address is already saved, so
                // nothing else from the form is needed.
                finish();
            }

            @Override
            public void onNetworkError() {
                edIP.setText(R.string.settings_search_err);
                edIP.setKeepScreenOn(false);
            }

            @Override
            public void onFail() {
                edIP.setText(R.string.settings_search_none);
                edIP.setKeepScreenOn(false);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Shows the address now being probed, read from the scanner's ip field; the
                // progress values themselves are not used.
                edIP.setText(" > " + ip + " ?");
            }
        };
        luxScanner.execute();
        // The running text and keep-screen-on flag are set right after execute; onNetworkError and
        // onFail clear the flag again.
        edIP.setText(R.string.settings_search_running);
        edIP.setKeepScreenOn(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(luxScanner != null && luxScanner.getStatus() == AsyncTask.Status.RUNNING) {
            // stop thread
            System.out.println("Stop luxScanner");
            luxScanner.cancel(true);
            // Called directly so the IP field gets the none-found text and the keep-screen-on flag
            // is released, as after a scan that ended with no result.
            luxScanner.onFail();
        }
    }
}
