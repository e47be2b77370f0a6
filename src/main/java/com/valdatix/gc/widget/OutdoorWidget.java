/*
 * Widget that shows the current outdoor temperature and its 24-hour median, read through a
 * LuxReader and refreshed either by system updates or by tapping the temperature.
 */
package com.valdatix.gc.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.valdatix.gc.R;
import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.lux.LuxData;
import com.valdatix.gc.lux.LuxReader;

public class OutdoorWidget extends AppWidgetProvider {

	private static final int REQUEST_REFRESH_OUTDOOR = 6;

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

		Log.i("com.valdatix.gc", "onUpdate widget temp info");

		KVDB db = KVDB.getInstance(context);
		LuxReader luxReader = new LuxReader(context, db.getIP(), db.getPort()) {

			@Override
			public void onResult(LuxData result) {
				// A failed read leaves every widget showing its previous content, because nothing
				// is redrawn on null.
				if (result != null) {
					final int N = appWidgetIds.length;
					for (int i = 0; i < N; i++) {
						updateAppWidget(context, appWidgetManager, appWidgetIds[i], appWidgetIds, result);
					}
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

	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			int[] appWidgetIds, LuxData luxData) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.outdoor_widget);

		if (views != null) {
			 // Both values are passed as format arguments to the common_degree_c_tmpl string
			 // resource, and the median gets a " / 24h" suffix.
			 views.setTextViewText(R.id.add_widget_outdoor_temp, context.getResources().getString(R.string.common_degree_c_tmpl, luxData.getTempOutdoorActual()));
			 views.setTextViewText(R.id.add_widget_outdoor_median, context.getResources().getString(R.string.common_degree_c_tmpl, luxData.getTempOutdoorMedian()) + " / 24h");

			// The tap sends the same update broadcast the system uses, carrying the ids passed to
			// onUpdate, so one tap starts one read and redraws each of those instances.
			Intent intent = new Intent(context, OutdoorWidget.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			views.setOnClickPendingIntent(R.id.add_widget_outdoor_temp,
					PendingIntent.getBroadcast(context, REQUEST_REFRESH_OUTDOOR, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
