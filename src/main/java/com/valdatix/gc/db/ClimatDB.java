/*
 * Stores and reads heat pump readings in the ct table through the shared SingletonHelper: put
 * writes one row keyed by its time value, and getStats returns the rows of the last given days,
 * oldest first, as LuxData objects.
 */
package com.valdatix.gc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valdatix.gc.lux.LuxData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ClimatDB {
	private static ClimatDB _myself = null;
	private Context ctx;
	private SingletonHelper helper;

	/**
	 * The Context of the first call is kept; the arguments of later calls are ignored.
	 */
	public synchronized static ClimatDB getInstance(Context ctx) {
		if (ClimatDB._myself == null)
			ClimatDB._myself = new ClimatDB(ctx);

		return ClimatDB._myself;
	}

	private ClimatDB(Context ctx) {
		this.ctx = ctx;
		this.helper = SingletonHelper.getInstance(ctx);
	}

	public void put(ContentValues cv) {
		Log.i("CLIMAT", "save new luxdataset: " + cv.getAsLong(SingletonHelper.TABLE_CT_COL_TIME));
		SQLiteDatabase db = this.helper.getWritableDatabase();
		// A second put with the same time value overwrites the earlier row instead of failing.
		db.insertWithOnConflict(SingletonHelper.TABLE_CLIMAT, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	public List<LuxData> getStats(int pastInDays) {
		GregorianCalendar greg = new GregorianCalendar();
		greg.setTime(new Date());
		// The cutoff is the current moment minus whole days, not midnight: 7 at noon keeps rows
		// from noon seven days ago onward.
		greg.add(Calendar.DAY_OF_YEAR, pastInDays * -1);

		List<LuxData> stats = new ArrayList<LuxData>();
		SQLiteDatabase db = this.helper.getReadableDatabase();
		// A null column list returns all columns in table order, which is what LuxData(Cursor)
		// expects.
		Cursor c = db.query(true, SingletonHelper.TABLE_CLIMAT, null, SingletonHelper.TABLE_CT_COL_TIME + " >= ?", new String[] { greg.getTimeInMillis() + "" }, null, null, SingletonHelper.TABLE_CT_COL_TIME, null);
		if (c.moveToNext()) {
			do {
				stats.add(new LuxData(c));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return stats;
	}

	private void refresh() {
		SQLiteDatabase db = this.helper.getReadableDatabase();
		Cursor c = db.query(SingletonHelper.TABLE_KV, null, null, null, null, null, null);
		if (c.moveToNext()) {
			do {
				String k = c.getString(0);
				String v = c.getString(1);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
	}
}
