/*
 * On each widget update, hands the refresh to UpdateWidgetService and passes it the ids of every
 * placed widget of this provider.
 */
package com.selvario.nepse;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Implementation of App Widget functionality.
 * 
 */
public class NEPSEWidgetProvider extends AppWidgetProvider {

	private static final String LOG = "com.selvario.nepse";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.w(LOG, "onUpdate method called");

		ComponentName thisWidget = new ComponentName(context, NEPSEWidgetProvider.class);
		// Looks up the ids itself rather than using the appWidgetIds argument, so the service
		// receives the full set.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		Intent intent = new Intent(context.getApplicationContext(),UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		context.startService(intent);

	}
}
