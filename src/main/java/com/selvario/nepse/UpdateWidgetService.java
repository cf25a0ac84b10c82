/*
 * Refreshes the NEPSE home-screen widgets when the service is started. For each widget ID in the
 * starting intent, it builds new views and, if online, starts a fetch. It then sets a tap action
 * that re-broadcasts an update for all those IDs and pushes the views. The service stops itself
 * right after the loop. Each fetch task later writes element 1 of the feed's "data" array into the
 * widget text and pushes its views to every widget of that provider.
 */
package com.selvario.nepse;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONObject;

public class UpdateWidgetService extends Service {
	private static final String LOG = "com.selvario.nepse";
	/**
	 * The same feed is fetched for every widget.
	 */
	private static final String url = AppEssentials.ServerAddress() + "/stock_app/nepse";

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("NEPSE", "Called");
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		// The intent must carry EXTRA_APPWIDGET_IDS, because the log line and the loop below use
		// this array directly.
		int[] allWidgetIds = intent
				.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		ComponentName thisWidget = new ComponentName(getApplicationContext(),
				NEPSEWidgetProvider.class);
		// This second list, taken from the manager, is used here only to log its count next to the
		// intent's.
		int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
		Log.w(LOG, "From Intent" + String.valueOf(allWidgetIds.length));
		Log.w(LOG, "Direct" + String.valueOf(allWidgetIds2.length));

		for (int widgetId : allWidgetIds) {

			RemoteViews remoteViews = new RemoteViews(getApplicationContext()
					.getPackageName(), R.layout.widget);
			if (new AppEssentials().checkConnection(getApplicationContext())) {
				// Offline, the widget keeps its earlier text but still receives the tap action.
				new WidgetUpdateAsyncTask(remoteViews).execute(url);
			}
			Intent clickIntent = new Intent(getApplicationContext(),
					NEPSEWidgetProvider.class);
			clickIntent
					.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			clickIntent.putExtra(
					AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

			// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every pass,
			// with its extras replaced. A tap on any widget therefore broadcasts an update for all
			// the IDs.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					getApplicationContext(), 0, clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_nepse_current,
					pendingIntent);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
		// Stops before the fetches finish. Each task keeps its own RemoteViews and pushes them
		// itself.
		stopSelf();

		super.onStart(intent, startId);
	}

	private class WidgetUpdateAsyncTask extends
			AsyncTask<String, Void, String> {
		RemoteViews remoteViews;

		public WidgetUpdateAsyncTask(RemoteViews remoteViews) {
			this.remoteViews = remoteViews;
		}

		@Override
		protected String doInBackground(String... urls) {
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Expects a JSON object with a "data" array; its element at index 1 becomes the
				// widget text. Any failure is caught, and the text is left as it was.
				String current = new JSONObject(result)
						.getJSONArray("data").getString(1);
				remoteViews.setTextViewText(R.id.widget_nepse_current,
						current);
				AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
				// Pushes to every widget of the provider, not only the one these views were built
				// for.
				manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(getApplicationContext(),
						NEPSEWidgetProvider.class)), remoteViews);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
