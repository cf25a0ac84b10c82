package com.selvario.nepse;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetProvider extends AppWidgetProvider {

	public static final String CLICK_LISTVIEW_ITEM = "bj.makes.listview.widget.CLICK_LISTVIEW_ITEM";
	public static final String EXTRA_ITEM = "bj.makes.listview.widget.EXTRA_ITEM";
	public static String UPDATE_ACTION = "YourAwesomeAction";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {

			int appWidgetId = appWidgetIds[i];

			RemoteViews remoteViews = updateWidgetListView(context,
					appWidgetId);
			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@SuppressLint("NewApi")
	private RemoteViews updateWidgetListView(Context context, int appWidgetId) {

		// which layout to show on widget
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);

		// broadcast intent
		Intent intent = new Intent(context, WidgetProvider.class);
		// The request code and intent are the same for every widget, so all widgets share one
		// PendingIntent. With flags 0 it keeps the extras it was first created with.
		intent.setAction(UPDATE_ACTION);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.btnUpdate,
				pendingIntent);

		// Here we setup the intent which points to the WidgetService which
		// will provide the views for this collection.
		Intent svcIntent = new Intent(context, WidgetService.class);
		// Add the app widget ID to the intent extras.
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intents that differ only in extras compare equal, so the extras are encoded into the
		// data URI. This makes each widget's service intent distinct, so each gets its own list
		// factory.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// Set up the RemoteViews object to use a RemoteViews adapter.
		remoteViews.setRemoteAdapter(appWidgetId, R.id.listViewWidget,
				svcIntent);

		// Define the intent to fire when user click on listViewWidget app
		// widget list
		Intent onItemClickIntent = new Intent(context, WidgetProvider.class);
		onItemClickIntent.setAction(CLICK_LISTVIEW_ITEM);
		onItemClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				appWidgetId);
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent onClickPI = PendingIntent.getBroadcast(context, 0,
				onItemClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setPendingIntentTemplate(R.id.listViewWidget, onClickPI);

		return remoteViews;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		new Intent(context, SelectCompaniesForWidget.class);

		// Broadcasts with no action skip both branches but still reach super.onReceive.
		if (intent.getAction() != null) {
			// Identify when a "touch" action happened on listViewWidget
			if (intent.getAction()
					.equals(CLICK_LISTVIEW_ITEM)) {
				// Define widget objects
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				int widgetId = intent.getIntExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				// get extra data of intent and show which index was touched
				int viewindex = intent.getIntExtra(EXTRA_ITEM, 0);
				Toast.makeText(context, "Touched view " + viewindex,
						Toast.LENGTH_SHORT).show();
				

			}
			if (intent.getAction()
					.equals(UPDATE_ACTION)) {

				AppWidgetManager gm = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context, WidgetProvider.class);
		        // The toast below reads ids[0], which assumes at least one widget of this provider
		        // is placed; with none it throws.
		        int[] ids = gm.getAppWidgetIds(cn);
		        
		        Intent i = new Intent(context, WidgetProvider.class);
		        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		        context.sendBroadcast(i);

				// Notify the app widget view have changed.
				gm.notifyAppWidgetViewDataChanged(ids, R.id.listViewWidget);

				Toast.makeText(context, "I am about to update the shit out of this app"+ ids[0], Toast.LENGTH_SHORT).show();

				
			}
		}
		// Must stay, because the base class dispatches the standard widget actions to onUpdate and
		// onDeleted.
		super.onReceive(context, intent);

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Toast.makeText(context, "Widget removed successfully", Toast.LENGTH_LONG).show();
	}
}
