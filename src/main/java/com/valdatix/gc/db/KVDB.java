/*
 * Keeps the app's settings as string key-value pairs in the kv table, mirrored in an in-memory
 * Properties cache that the constructor fills once. Typed getters parse the cached string and fall
 * back to a fixed default when the key is absent. Setters convert the value to a string, update
 * the cache and write the row straight away. After construction, reads use only the cache.
 */
package com.valdatix.gc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdatix.gc.lux.LuxConnector;
import com.valdatix.gc.lux.LuxReader;

import java.util.Properties;

public class KVDB {
	public final static String IP = "ip";
	public final static String PORT = "port";
	public final static String WATER_TARGET = "wt";
	public final static String WATER_TARGET_BATHING = "wtb";
	public final static String REPORTING = "rep";
	public final static String NOTIFY_STATUS_CHANGE = "notify_sc";
	public final static String REPORTING_INTERVALL = "rep_int";
	public final static String LAST_REPORTING_TIME = "last_rep";
	public final static String SMART_WATER_ACTIV = "smart_water_activ";
	public final static String SMART_WATER_MIN = "smart_water_min";
	public final static String SMART_WATER_OVERHEAT = "smart_water_overheat";
	public final static String LAST_STATUS = "last_status";
	public final static String WEATHER_URL = "weather_url";

	/**
	 * Holds every loaded or set pair, and every getter reads from it.
	 */
	Properties properties = new Properties();
	private Context ctx;
	private SingletonHelper helper;

	private static KVDB _myself = null;

	/**
	 * The Context of the first call is kept, and that first call also reads the whole kv table.
	 */
	public synchronized static KVDB getInstance(Context ctx) {
		if (KVDB._myself == null)
			KVDB._myself = new KVDB(ctx);
		return KVDB._myself;
	}

	private KVDB(Context ctx) {
		this.ctx = ctx;
		this.properties = new Properties();
		this.helper = SingletonHelper.getInstance(ctx);
		this.refresh();
	}

	public boolean hasIP() {
		return this.has(IP);
	}

	public boolean hasPort() {
		return this.has(PORT);
	}

	public String getIP() {
		return this.get(IP);
	}

	public int getPort() {
		return getInt(PORT, LuxConnector.DEFAULT_PORT);
	}

	public void setIP(String ip) {
		this.set(IP, ip);
	}

	public void setPort(int port) {
		this.set(PORT, port + "");
	}
	
	
	public int getLastStatus() {
		return getInt(LAST_STATUS, 0);
	}
	public void setLastStatus(int status) {
		this.set(LAST_STATUS, status + "");
	}


	/**
	 * URL template of the outdoor temperature upload, LuxReader.URL_SET_WEATHER unless stored.
	 */
	public String getWeatherUrl() {
		return getString(WEATHER_URL, LuxReader.URL_SET_WEATHER);
	}

	public float getWaterTarget() {
		return (float)getDouble(WATER_TARGET, 43.0);
	}

	public void setWaterTarget(float target) {
		// Floats are stored in their string form, so 43.5f becomes "43.5", and are read back
		// through Double.parseDouble and then cast to float.
		this.set(WATER_TARGET, target + "");
	}

	public void setWaterTargetBathing(float target) {
		this.set(WATER_TARGET_BATHING, target + "");
	}

	public float getWaterTargetBathing() {
		return (float)getDouble(WATER_TARGET_BATHING, 45.0);
	}

	public boolean reportingEnabled() {
		return getBool(REPORTING, false);
	}

	public void setReporting(boolean enabled) {
		this.set(REPORTING, Boolean.toString(enabled));
	}

	public boolean notifyOnStatusChange() {
		return getBool(NOTIFY_STATUS_CHANGE, false);
	}

	public void setNotifyOnStatusChange(boolean enabled) {
		this.set(NOTIFY_STATUS_CHANGE, Boolean.toString(enabled));
	}

	public int getReportingIntervall() {
		return getInt(REPORTING_INTERVALL, 30);
	}

	public void setReportingIntervall(int min) {
		this.set(REPORTING_INTERVALL, Integer.toString(min));
	}

	public long getLastReportingTime() {
		return getLong(LAST_REPORTING_TIME, -1);
	}

	public void setLastReportingTime(long time) {
		this.set(LAST_REPORTING_TIME, Long.toString(time));
	}

	public boolean isSmartWaterActiv() {
		return getBool(SMART_WATER_ACTIV, false);
	}

	public void setSmartWaterActiv(boolean activ) {
		this.set(SMART_WATER_ACTIV, Boolean.toString(activ));
	}

	public float getSmartWaterMin() {
		return (float)getDouble(SMART_WATER_MIN, 38.0);
	}

	public void setSmartWaterMin(float min) {
		this.set(SMART_WATER_MIN, "" + min);
	}

	public float getSmartWaterOverheat() {
		return (float)getDouble(SMART_WATER_OVERHEAT, 2.0);
	}

	public void setSmartWaterOverheat(float overheat) {
		this.set(SMART_WATER_OVERHEAT, "" + overheat);
	}

	/**
	 * A stored value that is not a valid integer, including an empty string, makes
	 * Integer.parseInt throw NumberFormatException; only an absent key yields the default.
	 */
	private int getInt(String key, int def) {
		String val = this.get(key);
		if (val != null)
			return Integer.parseInt(val);
		return def;
	}

	/**
	 * Boolean.parseBoolean never throws: anything other than "true", in any letter case, reads as
	 * false.
	 */
	private boolean getBool(String key, boolean def) {
		String val = this.get(key);
		if (val != null)
			return Boolean.parseBoolean(val);
		return def;
	}

	private double getDouble(String key, double def) {
		String val = this.get(key);
		if (val != null)
			return Double.parseDouble(val);
		return def;
	}

	private long getLong(String key, long def) {
		String val = this.get(key);
		if (val != null)
			return Long.parseLong(val);
		return def;
	}

	private String getString(String key, String def) {
		String val = this.get(key);
		if (val != null)
			return val;
		return def;
	}

	/**
	 * Unlike get, this treats an empty stored string as absent, so hasIP is false for "" while
	 * getIP returns "".
	 */
	private boolean has(String key) {
		return this.properties.containsKey(key) && !"".equals(this.properties.getProperty(key));
	}

	private String get(String key) {
		// Returns null only for a missing key, and the typed getters rely on that to apply their
		// defaults.
		return this.properties.containsKey(key) ? this.properties.get(key).toString() : null;
	}

	private void set(String key, String value) {
		// The cache is updated before the insert, so getters see the new value even if the insert
		// returns failure; Properties rejects a null value with NullPointerException before
		// anything is written.
		this.properties.put(key, value);
		ContentValues cv = new ContentValues();
		cv.put(SingletonHelper.TABLE_KV_COL_K, key);
		cv.put(SingletonHelper.TABLE_KV_COL_V, value);

		SQLiteDatabase db = this.helper.getWritableDatabase();
		// k is the primary key, so replacing keeps exactly one row per setting.
		db.insertWithOnConflict(SingletonHelper.TABLE_KV, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	private void refresh() {
		this.properties.clear();
		SQLiteDatabase db = this.helper.getReadableDatabase();
		Cursor c = db.query(SingletonHelper.TABLE_KV, null, null, null, null, null, null);
		if (c.moveToNext()) {
			do {
				// Column 0 is k and column 1 is v, following the order in which the table was
				// created.
				String k = c.getString(0);
				String v = c.getString(1);
				this.properties.put(k, v);
			} while (c.moveToNext());
		}
		c.close();
	}
	
	public void reset() {
		// The cache is emptied as well, so every getter returns its default until a value is set
		// again.
		this.properties.clear();
		SQLiteDatabase db = this.helper.getWritableDatabase();
		db.delete(SingletonHelper.TABLE_KV, "1=1", new String[] {});
	}
}
