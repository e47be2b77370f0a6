/*
 * Holds one snapshot of heat pump state: operating modes, the vd flag and mode, and temperatures.
 * Setters fill it, toContentValues turns it into a ct row keyed by the current minute, and the
 * Cursor constructor rebuilds it from a ct row. Temperature getters round to one decimal, while
 * the fields keep full precision.
 */
package com.valdatix.gc.lux;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatix.gc.db.SingletonHelper;

import java.util.Date;
import java.util.GregorianCalendar;

public class LuxData {
	/**
	 * Codes for vdMode; setVdMode stores whatever number it gets and does not check it against
	 * this list.
	 */
	public static final int VD_MODE_HEATING = 0;
	public static final int VD_MODE_NOREQUEST = 1;
	public static final int VD_MODE_INPUT_DELAY = 2;
	public static final int VD_MODE_EVU_BLOCKING_TIME = 3;
	public static final int VD_MODE_SWITCH_CYCLE_BLOCK = 4;
	public static final int VD_MODE_HOTWATER = 5;
	public static final int VD_MODE_UNDEFINED_6 = 6;
	public static final int VD_MODE_DEFROST = 7;
	public static final int VD_MODE_PUMPFLOW = 8;
	public static final int VD_MODE_DISINFECTION = 9;
	public static final int VD_MODE_COOLING = 10;
	public static final int VD_MODE_UNDEFINED_11 = 11;
	public static final int VD_MODE_PHOTOVOLTAICS = 12;
	public static final int VD_MODE_HEATING_EXT = 13;
	public static final int VD_MODE_HOTWATER_EXT = 14;
	public static final int VD_MODE_UNDEFINED_15 = 15;
	public static final int VD_MODE_FLOWMONITOR = 16;
	public static final int VD_MODE_OPERATING_ZWE = 17;

	private long timestamp;
	private int modeHeating;
	private int modeWater;

	private boolean vdActiv;

	private int vdMode;
	/**
	 * Kept only in memory: the ct table has no column for it, so it is lost across a save and
	 * load.
	 */
	private long vdTimeInSec;

	private float tempPreflow;
	private float tempPostflowActual;
	private float tempPostflowTarget;

	private float tempOutdoorActual;
	private float tempOutdoorMedian;

	private float tempWaterNow;
	private float tempWaterTarget;

	private float tempDiffHeating;
	private float tempHeatingThreshold;

	/**
	 * Every field starts at zero or false.
	 */
	public LuxData() {

	}

	/**
	 * Indices 0 to 13 follow the ct column order in SingletonHelper, not the put order in
	 * toContentValues(). vdTimeInSec has no column and stays 0.
	 */
	public LuxData(Cursor c) {
		this.timestamp = c.getLong(0);
		this.modeHeating = c.getInt(1);
		this.modeWater = c.getInt(2);
		// vdActiv is stored as an integer, so any nonzero value reads back as true.
		this.vdActiv = c.getInt(3) != 0;
		this.vdMode = c.getInt(4);
		this.tempDiffHeating = c.getFloat(5);
		this.tempHeatingThreshold = c.getFloat(6);
		this.tempOutdoorActual = c.getFloat(7);
		this.tempOutdoorMedian = c.getFloat(8);
		this.tempPostflowActual = c.getFloat(9);
		this.tempPostflowTarget = c.getFloat(10);
		this.tempPreflow = c.getFloat(11);
		this.tempWaterNow = c.getFloat(12);
		this.tempWaterTarget = c.getFloat(13);
	}

	public ContentValues toContentValues() {
		GregorianCalendar greg = new GregorianCalendar();
		greg.setTime(new Date());
		
		// Seconds and milliseconds are cleared, so every save in the same minute gets the same
		// key. For example, 12:34:56.789 and 12:34:05.120 both become 12:34:00.000, and the later
		// put replaces the earlier row.
		greg.set(GregorianCalendar.MILLISECOND, 0);
		greg.set(GregorianCalendar.SECOND, 0);
		
		ContentValues cv = new ContentValues();
		// The key comes from the clock at this call, not from the timestamp field, so a snapshot
		// loaded from the database and saved again gets a new time.
		cv.put(SingletonHelper.TABLE_CT_COL_TIME, greg.getTimeInMillis());
		cv.put(SingletonHelper.TABLE_CT_COL_TEMP_WATER_NOW, this.tempWaterNow);
		cv.put(SingletonHelper.TABLE_CT_COL_TEMP_WATER_TARGET, this.tempWaterTarget);
		cv.put(SingletonHelper.TABLE_CT_COL_TEMP_OUTDOOR_ACTUAL, this.tempOutdoorActual);
		cv.put(SingletonHelper.TABLE_CT_COL_TEMP_OUTDOOR_MEDIAN, this.tempOutdoorMedian);
		cv.put(SingletonHelper.TABLE_CT_COL_TEMP_PREFLOW, this.tempPreflow);
		cv.put(SingletonHelper.TABLE_CT_COL_TEMP_POSTFLOW_ACTUAL, this.tempPostflowActual);
		cv.put(SingletonHelper.TABLE_CT_COL_TEMP_POSTFLOW_TARGET, this.tempPostflowTarget);
		cv.put(SingletonHelper.TABLE_CT_COL_TEMP_DIFF_HEATING, this.tempDiffHeating);
		cv.put(SingletonHelper.TABLE_CT_COL_TEMP_HEATING_THRESHOLD, this.tempHeatingThreshold);
		cv.put(SingletonHelper.TABLE_CT_COL_VD_ACTIV, this.vdActiv);
		cv.put(SingletonHelper.TABLE_CT_COL_VD_MODE, this.vdMode);
		cv.put(SingletonHelper.TABLE_CT_COL_MODE_WATER, this.modeWater);
		cv.put(SingletonHelper.TABLE_CT_COL_MODE_HEATING, this.modeHeating);
		return cv;
	}

	/**
	 * Set only by the Cursor constructor, so a LuxData built with setters returns 0.
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	public int getModeHeating() {
		return modeHeating;
	}

	public int getVdMode() {
		return vdMode;
	}

	public void setVdMode(int vdMode) {
		this.vdMode = vdMode;
	}

	public void setModeHeating(int modeHeating) {
		this.modeHeating = modeHeating;
	}

	public void setVdActiv(boolean vdActiv) {
		this.vdActiv = vdActiv;
	}

	public boolean isVdActiv() {
		return vdActiv;
	}

	public void setModeWater(int modeWater) {
		this.modeWater = modeWater;
	}

	public int getModeWater() {
		return modeWater;
	}

	public void setVdTimeInSec(long vdTimeInSec) {
		this.vdTimeInSec = vdTimeInSec;
	}

	public long getVdTimeInSec() {
		return vdTimeInSec;
	}

	public String getVdTimeInSecFormat() {
		// Splits the seconds into hours, minutes and seconds, each padded to two digits: 3725
		// becomes 01:02:05. More than 99 hours gives more hour digits, and the long is cast to int
		// first.
		int time = (int) vdTimeInSec;

		String stime = "";
		stime += String.format("%02d:", time / 3600);
		time = time % 3600;
		stime += String.format("%02d:", time / 60);
		time = time % 60;
		stime += String.format("%02d", time);
		return stime;
	}

	/**
	 * Setters keep the unrounded value, and toContentValues writes it unrounded as well.
	 */
	public void setTempHeatingThreshold(float tempHeatingThreshold) {
		this.tempHeatingThreshold = tempHeatingThreshold;
	}

	public float getTempHeatingThreshold() {
		// Rounds to one decimal by scaling by ten: 21.46 becomes 214.6, rounds to 215 and returns
		// 21.5. Halves round upward, so -3.25 gives -3.2. Every temperature getter uses the same
		// rounding.
		return Math.round(tempHeatingThreshold * 10) / 10f;
	}

	public void setTempDiffHeating(float tempDiffHeating) {
		this.tempDiffHeating = tempDiffHeating;
	}

	public float getTempDiffHeating() {
		return Math.round(tempDiffHeating * 10) / 10f;
	}

	public void setTempOutdoorActual(float tempOutdoor) {
		this.tempOutdoorActual = tempOutdoor;
	}

	public void setTempOutdoorMedian(float tempOutdoor) {
		this.tempOutdoorMedian = tempOutdoor;
	}

	public void setTempPostflowActual(float tempPostflow) {
		this.tempPostflowActual = tempPostflow;
	}

	public void setTempPostflowTarget(float target) {
		this.tempPostflowTarget = target;
	}

	public void setTempPreflow(float tempPreflow) {
		this.tempPreflow = tempPreflow;
	}

	public float getTempOutdoorActual() {
		return Math.round(tempOutdoorActual * 10) / 10f;
	}

	public float getTempOutdoorMedian() {
		return Math.round(tempOutdoorMedian * 10) / 10f;
	}

	public float getTempPreflow() {
		return Math.round(tempPreflow * 10) / 10f;
	}

	public float getTempPostflowActual() {
		return Math.round(tempPostflowActual * 10) / 10f;
	}

	public float getTempPostflowTarget() {
		return Math.round(tempPostflowTarget * 10) / 10f;
	}

	public float getTempWaterTarget() {
		return Math.round(tempWaterTarget * 10) / 10f;
	}

	public void setTempWaterTarget(float tempWaterTarget) {
		this.tempWaterTarget = tempWaterTarget;
	}

	public float getTempWaterNow() {
		return Math.round(tempWaterNow * 10) / 10f;
	}

	public void setTempWaterNow(float tempWaterNow) {
		this.tempWaterNow = tempWaterNow;
	}

}
