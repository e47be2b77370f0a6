/*
 * Home-screen widget that shows the heating difference and the water target and lets four buttons
 * nudge them. Every update broadcast runs a LuxReader, and when it returns, updateAppWidget
 * redraws each widget id. If a button command is pending and data was read, it also queues a
 * LuxWriter with the adjusted value. The button travels in the BTN extra: onReceive stores it in
 * command after super.onReceive has already started the read, and the read's callback picks it up
 * later. Each finished write broadcasts a plain update, so the widget re-reads and shows the new
 * value.
 */
package com.valdatix.gc.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.valdatix.gc.R;
import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.lux.LuxData;
import com.valdatix.gc.lux.LuxReader;
import com.valdatix.gc.lux.LuxWriter;

public class FullTempWidget extends AppWidgetProvider {

	private static final int REQUEST_CODE_HEATING_UP = 0;
	private static final int REQUEST_CODE_HEATING_DOWN = 1;
	private static final int REQUEST_CODE_WATER_UP = 2;
	private static final int REQUEST_CODE_WATER_DOWN = 3;

	/**
	 * Per-instance state: Android delivers each broadcast to a new provider instance, so a command
	 * lives only for the read started by that same broadcast.
	 */
	private String command = null;

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		Log.i("com.valdatix.gc", "onUpdate");

		KVDB db = KVDB.getInstance(context);

		LuxReader luxReader = new LuxReader(context, db.getIP(), db.getPort()) {

			@Override
			public void onResult(LuxData result) {
				final int N = appWidgetIds.length;
				for (int i = 0; i < N; i++) {
					updateAppWidget(context, appWidgetManager, appWidgetIds[i], appWidgetIds, result);
				}
			}
		};
		luxReader.execute();

	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents without BTN, such as system updates and the refresh broadcasts sent after a
		// write, leave command null, so they only redraw.
		super.onReceive(context, intent);
		Log.i("com.valdatix.gc", "onReceive widget: " + intent.getStringExtra("BTN"));
		String btn = intent.getStringExtra("BTN");
		if (btn != null) {
			command = btn;
		}
	}

	private void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, int appWidgetId, final int[] appWidgetIds,
	        LuxData luxData) {
		Log.i("com.valdatix.gc", "onUpdate widget2, command: " + command);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.full_temp_widget);

		if (views != null) {
			// On a failed read, both values show "-" with the error text, and the command blocks
			// below are skipped, so a button press without data changes nothing.
			if (luxData != null) {
				views.setTextViewText(R.id.widget_temp_heating, luxData.getTempDiffHeating() + " "
				        + context.getString(R.string.common_degree_c));
				views.setTextViewText(R.id.widget_temp_water, luxData.getTempWaterTarget() + " "
				        + context.getString(R.string.common_degree_c));
				views.setTextViewText(R.id.widget_text_info, context.getString(R.string.main_connect_ok));
			} else {
				views.setTextViewText(R.id.widget_temp_heating, "-");
				views.setTextViewText(R.id.widget_temp_water, "-");
				views.setTextViewText(R.id.widget_text_info, context.getString(R.string.main_connect_err));
			}

			if (luxData != null && "HU".equals(command)) {
				Log.i("com.valdatix.gc", "Heating up now");
				// Cleared before the write, so with several widget ids only the first pass through
				// the loop sends the change; later passes just redraw.
				command = null;
				KVDB db = KVDB.getInstance(context);

				LuxWriter lWrite = new LuxWriter(db.getIP(), db.getPort()) {

					@Override
					public void onResult(Boolean result) {
						// Refreshes this widget and also every TempInfoWidget, so both show the
						// new value; the other three commands refresh only this widget.
						Intent intent = new Intent(context, FullTempWidget.class);
						intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
						context.sendBroadcast(intent);

						Intent intent2 = new Intent(context, TempInfoWidget.class);
						intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, TempInfoWidget.class));
						intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
						context.sendBroadcast(intent2);
					}
				};
				// Steps by 0.5 degrees, and storeHeatingDiff clamps to -5..5, so 4.8 becomes 5.3
				// and is sent as 5.
				lWrite.storeHeatingDiff(luxData.getTempDiffHeating() + 0.5f);
				lWrite.execute();
				// Shown at once while the write runs; the redraw triggered from onResult replaces
				// it.
				views.setTextViewText(R.id.widget_text_info, context.getString(R.string.add_widget_info_do));
			}

			if (luxData != null && "HD".equals(command)) {
				Log.i("com.valdatix.gc", "Heating down now");
				command = null;
				KVDB db = KVDB.getInstance(context);

				LuxWriter lWrite = new LuxWriter(db.getIP(), db.getPort()) {
					@Override
					public void onResult(Boolean result) {
						Intent intent = new Intent(context, FullTempWidget.class);
						intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
						context.sendBroadcast(intent);
					}
				};
				// Steps down by 0.5 degrees, so -4.8 becomes -5.3 and is sent as -5.
				lWrite.storeHeatingDiff(luxData.getTempDiffHeating() - 0.5f);
				lWrite.execute();
				views.setTextViewText(R.id.widget_text_info, context.getString(R.string.add_widget_info_do));
			}

			if (luxData != null && "WU".equals(command)) {
				Log.i("com.valdatix.gc", "Water up now");
				command = null;
				KVDB db = KVDB.getInstance(context);

				LuxWriter lWrite = new LuxWriter(db.getIP(), db.getPort()) {
					@Override
					public void onResult(Boolean result) {
						Intent intent = new Intent(context, FullTempWidget.class);
						intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
						context.sendBroadcast(intent);
					}
				};
				// Steps by 1 degree, and storeWaterTarget clamps to 30..60, so a target of 60 is
				// sent as 60 again.
				lWrite.storeWaterTarget(luxData.getTempWaterTarget() + 1f);
				lWrite.execute();
				views.setTextViewText(R.id.widget_text_info, context.getString(R.string.add_widget_info_do));
			}

			if (luxData != null && "WD".equals(command)) {
				Log.i("com.valdatix.gc", "Water down now");
				command = null;
				KVDB db = KVDB.getInstance(context);

				LuxWriter lWrite = new LuxWriter(db.getIP(), db.getPort()) {
					@Override
					public void onResult(Boolean result) {
						Intent intent = new Intent(context, FullTempWidget.class);
						intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
						context.sendBroadcast(intent);
					}
				};
				lWrite.storeWaterTarget(luxData.getTempWaterTarget() - 1f);
				lWrite.execute();
				views.setTextViewText(R.id.widget_text_info, context.getString(R.string.add_widget_info_do));
			}

			// Each button gets its own request code because PendingIntent matching ignores extras:
			// with a single code, FLAG_UPDATE_CURRENT would make all buttons carry the last BTN
			// value.
			Intent intent = new Intent(context, FullTempWidget.class);
			intent.putExtra("BTN", "HU");
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			views.setOnClickPendingIntent(R.id.widget_btn_up_heating,
			        PendingIntent.getBroadcast(context, REQUEST_CODE_HEATING_UP, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent intentHeatingDown = new Intent(context, FullTempWidget.class);
			intentHeatingDown.putExtra("BTN", "HD");
			intentHeatingDown.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intentHeatingDown.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			views.setOnClickPendingIntent(R.id.widget_btn_down_heating,
			        PendingIntent.getBroadcast(context, REQUEST_CODE_HEATING_DOWN, intentHeatingDown, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent intentWaterUp = new Intent(context, FullTempWidget.class);
			intentWaterUp.putExtra("BTN", "WU");
			intentWaterUp.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intentWaterUp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			views.setOnClickPendingIntent(R.id.widget_btn_up_water,
			        PendingIntent.getBroadcast(context, REQUEST_CODE_WATER_UP, intentWaterUp, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent intentWaterDown = new Intent(context, FullTempWidget.class);
			intentWaterDown.putExtra("BTN", "WD");
			intentWaterDown.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intentWaterDown.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			views.setOnClickPendingIntent(R.id.widget_btn_down_water,
			        PendingIntent.getBroadcast(context, REQUEST_CODE_WATER_DOWN, intentWaterDown, PendingIntent.FLAG_UPDATE_CURRENT));

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
