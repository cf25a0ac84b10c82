/*
 * Binds portfolio holdings, each a JSONObject, to rows of the layout passed as textViewResourceId.
 * getView wraps each newly inflated row in a LinearLayout and reuses that wrapper when the list
 * recycles it. It then fills in symbol, quantity, price, overall gain and buying price, and colors
 * the gain by its sign. A row missing one of the keys it reads logs the exception and is returned
 * without the rest of its fields set.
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

public class PortfolioAdapter extends ArrayAdapter<JSONObject>{	
	
	String response;
	Context context;
	 /**
	  * Reassigned on every getView call, so between calls they point at the views of the most
	  * recently bound row rather than at any fixed row.
	  */
	 TextView 	symbol, buyingPrice, units, ltp, gain; 
	int resource;

    public PortfolioAdapter(Context context, int textViewResourceId,
    		List<JSONObject> items) {
        super(context, textViewResourceId, items);
        resource = textViewResourceId;
    }

        
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	
        	 LinearLayout nepseLiveView;
        	 
        	final JSONObject liveInfo = getItem(position); 
            
            if (convertView == null) {
            	nepseLiveView = new LinearLayout(getContext());
              String inflater = Context.LAYOUT_INFLATER_SERVICE;
              LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
              vi.inflate(resource, nepseLiveView, true);
             
            } else {
            	// The cast holds because every row this adapter creates is the LinearLayout
            	// wrapper built above, with the inflated layout attached inside it.
            	nepseLiveView = (LinearLayout) convertView;
            }

            try {
            	
                symbol = (TextView) nepseLiveView.findViewById(R.id.tvsymbol);
                units = (TextView) nepseLiveView.findViewById(R.id.tvunits);
                ltp = (TextView) nepseLiveView.findViewById(R.id.tvltp);
                gain = (TextView) nepseLiveView.findViewById(R.id.tvOverallGain);
                buyingPrice = (TextView) nepseLiveView.findViewById(R.id.tvBuyingPrice);
                // a row without "todaysGain" is left unfilled
                liveInfo.getString("todaysGain");
                String overallGain = liveInfo.getString("overallGain");
               
                symbol.setText((liveInfo.getString("symbol")));
                units.setText((liveInfo.getString("qty")));
                ltp.setText((liveInfo.getString("price")));
                gain.setText((overallGain));
                buyingPrice.setText((liveInfo.getString("buyingPrice")));
             
                // Text is set before the arrow is appended, so each bind shows one arrow even on a
                // recycled row. For example, -3.5 is red with a down triangle, exactly 0 is black
                // with no arrow, and 0.00, which has no minus sign and is not equal to 0, is green
                // with an up triangle.
                if(overallGain.contains("-")){
                	gain.setTextColor(Color.RED);
                	 gain.append("\u25BC");
                	 
                }else if(overallGain.equalsIgnoreCase("0")){
                	gain.setTextColor(Color.BLACK);
                }else{
                	gain.setTextColor(Color.argb(255, 0, 130, 0));
                	 gain.append("\u25B2");
                	 
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return nepseLiveView;
        }
        
        
    


		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		
		
}
