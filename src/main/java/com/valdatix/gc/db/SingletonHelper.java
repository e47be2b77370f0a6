/*
 * Owns the SQLite database shared by the settings and readings stores. It names the two tables and
 * their columns, and creates or migrates the schema when SQLiteOpenHelper opens the file. The kv
 * table keeps one text value per text key, and the ct table keeps one row of readings per integer
 * time value.
 */
package com.valdatix.gc.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SingletonHelper extends SQLiteOpenHelper {

	public final static String TABLE_KV = "kv";
	public final static String TABLE_KV_COL_K = "k";
	public final static String TABLE_KV_COL_V = "v";

	public final static String TABLE_CLIMAT = "ct";
	public final static String TABLE_CT_COL_TIME = "t";
	public final static String TABLE_CT_COL_MODE_HEATING = "mhe";
	public final static String TABLE_CT_COL_MODE_WATER = "mwa";
	public final static String TABLE_CT_COL_VD_ACTIV = "vda";
	public final static String TABLE_CT_COL_VD_MODE = "vdm";
	public final static String TABLE_CT_COL_TEMP_DIFF_HEATING = "tdh";
	public final static String TABLE_CT_COL_TEMP_HEATING_THRESHOLD = "tht";
	public final static String TABLE_CT_COL_TEMP_OUTDOOR_ACTUAL = "toa";
	public final static String TABLE_CT_COL_TEMP_OUTDOOR_MEDIAN = "tom";
	public final static String TABLE_CT_COL_TEMP_POSTFLOW_ACTUAL = "tpa";
	public final static String TABLE_CT_COL_TEMP_POSTFLOW_TARGET = "tpt";
	public final static String TABLE_CT_COL_TEMP_PREFLOW = "tpr";
	public final static String TABLE_CT_COL_TEMP_WATER_NOW = "twn";
	public final static String TABLE_CT_COL_TEMP_WATER_TARGET = "twt";

	private static SingletonHelper _myself = null;
	protected Context context = null;
	private static final String DB_NAME = "luxmaster";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
	 * next open; any pair other than 1 to 2 drops all data.
	 */
	private static final int DB_VERSION = 2;

	/**
	 * The first Context passed is the one used for the database for the rest of the process.
	 */
	public synchronized static SingletonHelper getInstance(Context context) {
		if (SingletonHelper._myself == null)
			SingletonHelper._myself = new SingletonHelper(context);
		return SingletonHelper._myself;
	}

	private SingletonHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append(TABLE_KV);
		builder.append(" (");
		// The primary key on k lets KVDB's replace-on-conflict insert work as one upsert per key.
		builder.append(TABLE_KV_COL_K + " TEXT PRIMARY KEY, ");
		builder.append(TABLE_KV_COL_V + " TEXT);");
		db.execSQL(builder.toString());

		builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append(TABLE_CLIMAT);
		builder.append(" (");
		// t is an INTEGER PRIMARY KEY, so it serves as the rowid and only one row exists per
		// timestamp. The column order here fixes the indices that LuxData(Cursor) reads, so adding
		// or moving a column shifts them.
		builder.append(TABLE_CT_COL_TIME + " INTEGER PRIMARY KEY, ");
		builder.append(TABLE_CT_COL_MODE_HEATING + " INTEGER,");
		builder.append(TABLE_CT_COL_MODE_WATER + " INTEGER,");
		builder.append(TABLE_CT_COL_VD_ACTIV + " INTEGER,");
		builder.append(TABLE_CT_COL_VD_MODE + " INTEGER,");
		builder.append(TABLE_CT_COL_TEMP_DIFF_HEATING + " REAL,");
		builder.append(TABLE_CT_COL_TEMP_HEATING_THRESHOLD + " REAL,");
		builder.append(TABLE_CT_COL_TEMP_OUTDOOR_ACTUAL + " REAL,");
		builder.append(TABLE_CT_COL_TEMP_OUTDOOR_MEDIAN + " REAL,");
		builder.append(TABLE_CT_COL_TEMP_POSTFLOW_ACTUAL + " REAL,");
		builder.append(TABLE_CT_COL_TEMP_POSTFLOW_TARGET + " REAL,");
		builder.append(TABLE_CT_COL_TEMP_PREFLOW + " REAL,");
		builder.append(TABLE_CT_COL_TEMP_WATER_NOW + " REAL,");
		builder.append(TABLE_CT_COL_TEMP_WATER_TARGET + " REAL");
		builder.append(");");
		db.execSQL(builder.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("ON UPGRADE: " + oldVersion + " > " + newVersion);
		// Going from 1 to 2 only adds the ct table and keeps the stored settings in kv.
		if (oldVersion == 1 && newVersion == 2) {
			// This statement must stay identical to the ct definition in onCreate, or upgraded
			// installs and fresh installs end up with different schemas.
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE ");
			builder.append(TABLE_CLIMAT);
			builder.append(" (");
			builder.append(TABLE_CT_COL_TIME + " INTEGER PRIMARY KEY, ");
			builder.append(TABLE_CT_COL_MODE_HEATING + " INTEGER,");
			builder.append(TABLE_CT_COL_MODE_WATER + " INTEGER,");
			builder.append(TABLE_CT_COL_VD_ACTIV + " INTEGER,");
			builder.append(TABLE_CT_COL_VD_MODE + " INTEGER,");
			builder.append(TABLE_CT_COL_TEMP_DIFF_HEATING + " REAL,");
			builder.append(TABLE_CT_COL_TEMP_HEATING_THRESHOLD + " REAL,");
			builder.append(TABLE_CT_COL_TEMP_OUTDOOR_ACTUAL + " REAL,");
			builder.append(TABLE_CT_COL_TEMP_OUTDOOR_MEDIAN + " REAL,");
			builder.append(TABLE_CT_COL_TEMP_POSTFLOW_ACTUAL + " REAL,");
			builder.append(TABLE_CT_COL_TEMP_POSTFLOW_TARGET + " REAL,");
			builder.append(TABLE_CT_COL_TEMP_PREFLOW + " REAL,");
			builder.append(TABLE_CT_COL_TEMP_WATER_NOW + " REAL,");
			builder.append(TABLE_CT_COL_TEMP_WATER_TARGET + " REAL");
			builder.append(");");
			db.execSQL(builder.toString());
		} else {
			// Any other version pair, including a later step such as 2 to 3, drops both tables,
			// losing all settings and readings, and rebuilds them through onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_KV);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIMAT);
			onCreate(db);
		}

	}
}
