/*
 * Binds each transaction JSONObject to a row showing its symbol, price, quantity and date strings.
 * A passed-in view is reused as a LinearLayout; otherwise the layout id is inflated into a new
 * LinearLayout. No row colour is set, unlike in the history adapter.
 */
package com.selvario.nepse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryOfBuyingSellingAdapter extends ArrayAdapter<JSONObject> {
    TextView symbolTextView, priceTextView, qtyTextView, dateTextView;
    String response;
    int resource;
    Context context;

    public HistoryOfBuyingSellingAdapter(Context context, int textViewResourceId, List<JSONObject> items) {
        super(context, textViewResourceId, items);
        // The layout id is kept for inflating rows in getView.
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

        try {
            symbolTextView = (TextView) nepseLiveView.findViewById(R.id.tv_symbol_of_transaction);
            priceTextView = (TextView) nepseLiveView.findViewById(R.id.tv_price_of_purchase);
            qtyTextView = (TextView) nepseLiveView.findViewById(R.id.tv_qty_of_purchase);
            dateTextView = (TextView) nepseLiveView.findViewById(R.id.tv_date_of_trans);

            // Keeps the text before the first " 00:", so a date followed by a midnight time shows
            // only its date part, while a value without that marker is shown whole. This runs
            // before any view is set, so a missing "date" key leaves a recycled row with its
            // earlier item's texts. A later missing key stops the updates at that field; for
            // example, a missing "qty" sets symbol and price only.
            String date = liveInfo.getString("date").split(" 00:")[0];
            symbolTextView.setText(liveInfo.getString("symbol"));
            priceTextView.setText(liveInfo.getString("price"));
            qtyTextView.setText(liveInfo.getString("qty"));
            dateTextView.setText(date);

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
