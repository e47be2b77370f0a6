/*
 * Shows temperature readings and a mode label in home-screen widgets. onUpdate reads the address
 * and port from KVDB and hands them to a LuxReader, whose onResult callback draws every widget id
 * through updateAppWidget. Each widget gets a tap target that broadcasts ACTION_APPWIDGET_UPDATE
 * back to this provider with all ids, so a tap reruns onUpdate and fetches fresh data.
 */
package com.valdatix.gc.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.valdatix.gc.R;
import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.lux.LuxData;
import com.valdatix.gc.lux.LuxReader;

public class TempInfoWidget extends AppWidgetProvider {

	/**
	 * Request code for the refresh PendingIntent; together with FLAG_UPDATE_CURRENT, later calls
	 * replace the extras of the same pending broadcast rather than create new ones.
	 */
	private static final int REQUEST_REFRESH_TEMP = 5;

	public TempInfoWidget() {
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i("com.valdatix.gc", "onUpdate widget temp info");

		KVDB db = KVDB.getInstance(context);
		// onUpdate itself draws nothing; widgets change only when the reader calls onResult, and a
		// null result is drawn as the status line alone.
		LuxReader luxReader = new LuxReader(context, db.getIP(), db.getPort()) {
			@Override
			public void onResult(LuxData luxData) {
				final int N = appWidgetIds.length;
				for (int i = 0; i < N; ++i) {
					// Each widget gets the whole id array, not just its own id, so a tap on any
					// one widget refreshes all of them.
					updateAppWidget(context, appWidgetManager, appWidgetIds[i], appWidgetIds, luxData);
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

	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
	                             int appWidgetId, int[] appWidgetIds, LuxData luxData) {
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.temp_info_widget);
		if (view != null) {
			// Hidden first, so a null result leaves the temperature rows out and shows only the
			// status line, which carries the tap as well.
			view.setViewVisibility(R.id.add_widget_temp_info_container, View.GONE);
			if (luxData != null) {
				String[] vdModes = context.getResources().getStringArray(R.array.vd_mode_short);
				int modeIndex = luxData.getVdMode();
				// Only the top end is clamped: with a four-entry label array, mode 7 becomes index
				// 3 and shows the last label.
				if (modeIndex >= vdModes.length) modeIndex = vdModes.length - 1;
				view.setTextViewText(R.id.add_widget_status, vdModes[modeIndex]);

				view.setViewVisibility(R.id.add_widget_temp_info_container, View.VISIBLE);
				// Reached only with data, so the connection-ok text appears only after a read that
				// returned a result.
				view.setTextViewText(R.id.add_widget_temp_info_status, context.getResources().getString(R.string.main_connect_ok));
				view.setTextViewText(R.id.add_widget_temp_info_water_actual, context.getResources().getString(
						R.string.common_degree_c_tmpl, luxData.getTempWaterNow()));
				view.setTextViewText(R.id.add_widget_temp_info_water_target, context.getResources().getString(
						R.string.common_degree_c_tmpl, luxData.getTempWaterTarget()));
				view.setTextViewText(R.id.add_widget_temp_info_heating_target, context.getResources().getString(
						R.string.common_degree_c_tmpl, luxData.getTempDiffHeating()));
				view.setTextViewText(R.id.add_widget_temp_info_preflow, context.getResources().getString(
						R.string.common_degree_c_tmpl, luxData.getTempPreflow()));
				view.setTextViewText(R.id.add_widget_temp_info_postflow_actual, context.getResources().getString(
						R.string.common_degree_c_tmpl, luxData.getTempPostflowActual()));
				view.setTextViewText(R.id.add_widget_temp_info_postflow_target, context.getResources().getString(
						R.string.common_degree_c_tmpl, luxData.getTempPostflowTarget()));
				view.setTextViewText(R.id.add_widget_temp_info_outdoor_actual, context.getResources().getString(
						R.string.common_degree_c_tmpl, luxData.getTempOutdoorActual()));
				view.setTextViewText(R.id.add_widget_temp_info_outdoor_median, context.getResources().getString(
						R.string.common_degree_c_tmpl, luxData.getTempOutdoorMedian()));
				view.setTextViewText(R.id.add_widget_temp_info_heating_threshold, context.getResources().getString(
						R.string.common_degree_c_tmpl, luxData.getTempHeatingThreshold()));
			}

			Intent intent = new Intent(context, TempInfoWidget.class);
			// Sent explicitly to this class with the standard update action, so AppWidgetProvider
			// routes it to onUpdate with the ids from EXTRA_APPWIDGET_IDS.
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_REFRESH_TEMP, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			view.setOnClickPendingIntent(R.id.add_widget_temp_info_container, pendingIntent);
			view.setOnClickPendingIntent(R.id.add_widget_status, pendingIntent);

			// Pushes the finished views for this one id; the loop in onResult repeats this for
			// each id.
			appWidgetManager.updateAppWidget(appWidgetId, view);
		}
	}
}
