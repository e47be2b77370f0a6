/*
 * Reads a configuration array and a calculated array from the unit at ip and port in the
 * background, maps them into a LuxData, stores that row in ClimatDB and then reports the rounded
 * outdoor temperature with the device's last known location to a weather URL. doInBackground must
 * load both arrays before getLuxData runs, because getLuxData reads the fields directly.
 * onPostExecute then passes the result, or null, to the subclass's onResult. The upload is
 * chained: sendTemperature connects a GoogleApiClient, onConnected fills the URL template and
 * posts it on a separate AsyncTask, and that task's completion disconnects the client.
 */
package com.valdatix.gc.lux;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.valdatix.gc.Helper;
import com.valdatix.gc.db.ClimatDB;
import com.valdatix.gc.db.KVDB;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public abstract class LuxReader extends LuxConnector implements GoogleApiClient.ConnectionCallbacks {

	public final static String URL_SET_WEATHER = "http://203.0.113.10:8080/AndroidServices/ws/donnerwetter2/setWeather/{id}/{x}/{y}/{type}/{temp}";

	private GoogleApiClient mGoogleApiClient;
	private int[] array_parameter_calc;
	private int[] array_parameter_conf;
	private ClimatDB cDB;
	private KVDB kvDB;
	private Context ctx;
	/**
	 * Holds the outdoor temperature, rounded to a whole number, that onConnected puts into the
	 * {temp} slot; getLuxData sets it just before each sendTemperature call.
	 */
	private int lastTemp = 999;

	public LuxReader(Context ctx, String ip, int port) {
		super(ip, port);
		this.cDB = ClimatDB.getInstance(ctx);
		this.kvDB = KVDB.getInstance(ctx);
		this.ctx = ctx;
	}

	/**
	 * Returns null when either array came back empty, so callers must handle null here as well as
	 * on the IOException path. Raw integers are scaled by TEMP_FACTOR to get temperatures, while
	 * flags, modes and the time pass through unscaled.
	 */
	public LuxData getLuxData() {
		LuxData ld = new LuxData();
		if (array_parameter_calc.length == 0) {
			ld = null;
		} else if (array_parameter_conf.length == 0) {
			ld = null;
		} else {
			ld.setTempWaterNow(array_parameter_calc[PARAM_WATER_NOW] * TEMP_FACTOR);
			ld.setTempOutdoorActual(array_parameter_calc[PARAM_TEMP_OUTDOOR_ACTUAL] * TEMP_FACTOR);
			ld.setTempOutdoorMedian(array_parameter_calc[PARAM_TEMP_OUTDOOR_MEDIAN] * TEMP_FACTOR);
			ld.setTempPreflow(array_parameter_calc[PARAM_PREFLOW] * TEMP_FACTOR);
			ld.setTempPostflowActual(array_parameter_calc[PARAM_POSTFLOW] * TEMP_FACTOR);
			ld.setTempPostflowTarget(array_parameter_calc[PARAM_POSTFLOW_TARGET] * TEMP_FACTOR);
			ld.setVdActiv(array_parameter_calc[PARAM_VD_ACTIV] != 0);
			ld.setVdMode(array_parameter_calc[PARAM_VD_MODE]);
			// If the primary VD time is 0 or 1, the second time parameter is used instead; for
			// example, raw values 1 and 3600 give 3600 seconds.
			int time = array_parameter_calc[PARAM_VD_TIME];
			if (time <= 1) {
				time = array_parameter_calc[PARAM_VD_TIME_2];
			}
			ld.setVdTimeInSec(time);

			ld.setTempDiffHeating(array_parameter_conf[CONF_HEATING_DIFF] * TEMP_FACTOR);
			ld.setTempWaterTarget(array_parameter_conf[CONF_WATER_TARGET] * TEMP_FACTOR);
			ld.setModeHeating(array_parameter_conf[CONF_HEATING_MODE]);
			ld.setModeWater(array_parameter_conf[CONF_WATER_MODE]);
			ld.setTempHeatingThreshold(array_parameter_conf[CONF_HEATING_THRESHOLD] * TEMP_FACTOR);

			// Kept in its own try block so that a failing status comparison does not stop the
			// database write and the upload below.
			try {
				Helper.compareSystemStatus(ctx, kvDB, ld.getVdMode());
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				this.cDB.put(ld.toContentValues());

				
				// Math.round on the float gives a whole number: 7.5 becomes 8 and -2.5 becomes -2.
				lastTemp = Math.round(ld.getTempOutdoorActual());
				// Runs only after cDB.put succeeds; an exception from the insert skips both the
				// lastTemp update and the upload.
				sendTemperature();

				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ld;
	}

	/**
	 * Builds a fresh client on every call and replaces the field, so onConnected and the upload
	 * task's disconnect act on the most recent client.
	 */
	protected synchronized void sendTemperature() {
		mGoogleApiClient = new GoogleApiClient.Builder(ctx)
		        .addConnectionCallbacks(this)
		        .addApi(LocationServices.API)
				.build();

		mGoogleApiClient.connect();

	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Uses the cached last location without requesting a new fix; when there is none, nothing
		// is sent.
		Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

		if (mLastLocation != null) {
			double latitude = mLastLocation.getLatitude();
			double longitude = mLastLocation.getLongitude();

			// The template comes from KVDB, not from URL_SET_WEATHER. Placeholders are replaced as
			// plain text: longitude goes into {x} and latitude into {y}, each narrowed to float,
			// and {type} is always 0.
			String url = kvDB.getWeatherUrl();
			url = url.replace("{id}", "" + Helper.getUniqueId(ctx));
			url = url.replace("{x}", "" + (float)longitude);
			url = url.replace("{y}", "" + (float)latitude);
			url = url.replace("{type}", "0");
			url = url.replace("{temp}", "" + lastTemp);
			Log.i("flux", url);

			
			// Start update temperature
			
			AsyncTask<String, Integer, Integer> sendTempTask = new AsyncTask<String, Integer, Integer>() {

				@Override
				protected Integer doInBackground(String... args) {
					try {
						URL obj = new URL(args[0]);
						HttpURLConnection con = (HttpURLConnection) obj.openConnection();
						con.setRequestMethod("POST");
						con.setUseCaches(false);

						con.setRequestProperty("accept", "application/json");
						con.setRequestProperty("content-type", "application/json");

						// Send post request
						con.setDoOutput(true);
						// The body is empty; all the data travels in the URL path.
						OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
						wr.write("");
						wr.flush();
						wr.close();

						// Reading the response code makes the connection complete the request; its
						// value is discarded, and the task always returns null.
						con.getResponseCode();

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (ProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					// Disconnects only after the POST has finished, because getLastLocation needed
					// the connected client.
					mGoogleApiClient.disconnect();
				}
			};
			sendTempTask.execute(new String[] { url });

			
			// End update temperature
		}
	}

	@Override
	protected LuxData doInBackground(Integer... cmd) {

		try {
			connect();
			// Configuration is loaded before the calculated values, with a one-second pause
			// between the two requests on the same connection.
			array_parameter_conf = load(REQUEST_GET_PARAMETER_CONF);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			array_parameter_calc = load(REQUEST_GET_PARAMETER_CALC);
			disconnect();
			// getLuxData runs here on the background thread, so its database insert and the start
			// of the upload happen off the main thread.
			return getLuxData();
		} catch (IOException e) {
			e.printStackTrace();
			// A read that fails after connect() still closes the socket.
			try {
				disconnect();
			} catch (IOException ignore) {
			}
		}
		// On an IOException the result is null, and onPostExecute hands it on to onResult.
		return null;

	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		onResult((LuxData) result);
	}

	public abstract void onResult(LuxData result);
}
