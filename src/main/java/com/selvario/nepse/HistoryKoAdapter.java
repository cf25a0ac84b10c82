/*
 * Binds each JSONObject of a history list to one row, showing its "date" and "price" strings and
 * shading alternate rows. getView inflates the layout id into a new LinearLayout wrapper only when
 * no recycled view is passed in; otherwise it reuses that view, which must be a LinearLayout.
 */
package com.selvario.nepse;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryKoAdapter extends ArrayAdapter<JSONObject> {

    TextView date, price;
    String response;
    int resource;
    Context context;

    public HistoryKoAdapter(Context context, int textViewResourceId,
                            List<JSONObject> items) {
        super(context, textViewResourceId, items);
        // The layout id is kept because getView inflates it itself rather than relying on the
        // ArrayAdapter default.
        resource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout nepseLiveView;
        JSONObject liveInfo = getItem(position);

        if (convertView == null) {
            nepseLiveView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, nepseLiveView, true);
        } else {
            nepseLiveView = (LinearLayout) convertView;
        }

        // Both branches set a colour because a recycled row keeps the colour of its earlier
        // position. Even positions get the faint tint and odd ones white.
        if (position % 2 == 0)
            nepseLiveView.setBackgroundColor(Color.argb(10, 50, 50, 90));
        else
            nepseLiveView.setBackgroundColor(Color.WHITE);
        try {
            date = (TextView) nepseLiveView.findViewById(R.id.tvTransactions);
            price = (TextView) nepseLiveView.findViewById(R.id.tvFrom);

            // The date is set before the price is read, so a missing "price" key updates only the
            // date. A missing "date" key leaves a recycled row showing its old texts.
            date.setText(liveInfo.getString("date"));
            price.setText(liveInfo.getString("price"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return nepseLiveView;

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
