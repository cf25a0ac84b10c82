/*
 * Supplies rows to a home-screen collection widget. onCreate and onDataSetChanged both load a
 * JSONArray of companies from the shared DatabaseHelper, and getCount and getViewAt read that
 * array, building one row per company with its stock, last price and percent change. Positions
 * serve as item ids.
 */
package com.selvario.nepse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feeds the list widget: one row per company stored by insertFiveValues.
 */
@SuppressLint("NewApi")
public class ListProvider implements RemoteViewsFactory {

	private Context context;
	private JSONArray companies = new JSONArray();

	public ListProvider(Context context, Intent intent) {
		this.context = context;
	}

	@Override
	public void onCreate() {
		onDataSetChanged();
	}

	@Override
	public void onDataSetChanged() {
		// The array is replaced whole on each reload, so getCount and getViewAt see only the
		// latest one.
		companies = NepseSingleton.getDatabaseHelper().getWidgetValues();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return companies.length();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.row_widget);
		try {
			// A position past the array's end or an absent key throws JSONException, which is
			// printed; the row is then answered with only the texts set before the failure.
			JSONObject company = companies.getJSONObject(position);
			row.setTextViewText(R.id.tv_widget_stock, company.getString("stock"));
			row.setTextViewText(R.id.tv_widget_ltp, company.getString("ltp"));
			// to two decimals; "-" (no live price) as it is
			String change = company.getString("percentChange");
			// Locale.US keeps a dot as the decimal point whatever the device locale. For example
			// "1.5" shows as "1.50" and "-0.256" as "-0.26".
			row.setTextViewText(R.id.tv_widget_change, change.equals("-") ? change : String.format(Locale.US, "%.2f", Double.parseDouble(change)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
