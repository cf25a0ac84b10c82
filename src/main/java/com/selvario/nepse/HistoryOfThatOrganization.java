/*
 * Shows one price history for the item named by the launching intent: the "id" extra is appended
 * to the history URL and "nameOfBank" becomes the heading. A single task fetches the JSON and
 * turns each inner array into an object holding its first element's leading ten characters as
 * "date" and its second element as "price". Each object is appended to the list the adapter was
 * built over, so notifying the adapter draws the rows. The slider handlers open the app's other
 * screens.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryOfThatOrganization extends SherlockActivity {

    ListView listview;
    SlideHolder mSlideHolder;
    ImageView imgView;
    /**
     * Shared with historyAdapter, which was built over this same list; added rows appear only
     * after notifyDataSetChanged.
     */
    ArrayList<JSONObject> history;
    HistoryKoAdapter historyAdapter;
    TextView historyOrganization;
    private String rootPath = AppEssentials.ServerAddress();
    private String stock_name, nameOfBank;
    TextView tv;
    InputStream image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_of_org);
        listview = (ListView) findViewById(R.id.lv_history);
        imgView = (ImageView) findViewById(R.id.imageViewOfHistory);
        history = new ArrayList<JSONObject>();
        historyOrganization = (TextView) findViewById(R.id.tvHistoryOf);
        historyAdapter = new HistoryKoAdapter(this, R.layout.row_history, history);
        // cool custom actionbar
        ActionBar actionBar = getSupportActionBar();
        Resources res = getResources();
        actionBar.setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.red_dark_background)));
        mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

        Intent gettingIntent = getIntent();
        this.stock_name = gettingIntent.getStringExtra("id");
        this.nameOfBank = gettingIntent.getStringExtra("nameOfBank");
        historyOrganization.setText(nameOfBank);
        // A missing "id" extra becomes the text "null" at the end of the URL through string
        // concatenation.
        String url_history = rootPath + "/stock_app/history/" + stock_name;
        tv = (TextView) findViewById(R.id.testTextView);
        listview.setAdapter(historyAdapter);
        listview.requestFocus();
        // Without a connection no fetch is made and the list stays empty.
        if (new AppEssentials().checkConnection(getApplicationContext())) {
            new HistoryWalaAsyncTask().execute(url_history);
        } else {
            Toast.makeText(getApplicationContext(),
                    "No internet connection available, please try again later",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the home button is the only item; onOptionsItemSelected maps it
        // to the slider.
        getSupportActionBar().setHomeButtonEnabled(true);
        return true;
    }

    // function for menu button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                mSlideHolder.toggle();
                break;

            default:
                result = false;
                break;

        }
        return result;
    }

    public void LiveShares(View v) {
        Intent intent = new Intent(this, NepseStartingPlace.class);
        startActivity(intent);
    }

    public void TopPlayers(View v) {
        Intent intent = new Intent(this, TurnOvers.class);
        startActivity(intent);
    }

    public void MarketSummary(View v) {
        Intent intent = new Intent(this, MarketInformation.class);
        startActivity(intent);
    }

    public void StatusAndIndices(View v) {
        Intent intent = new Intent(this, StatusAndIndices.class);
        startActivity(intent);
    }

    public void GoldFuelSilver(View v) {
        // Unlike the matching handler in GoldSilverFuel, this one starts that screen.
        Intent intent = new Intent(this, GoldSilverFuel.class);
        startActivity(intent);
    }

    public void ExchangeRates(View v) {
        Intent intent = new Intent(this, ExchangeRates.class);
        startActivity(intent);
    }

    public void Login(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
    public void Companies(View view) {
        Intent intent = new Intent(this, ListedCompanies.class);
        startActivity(intent);
    }

    public void ShareCalculator(View view) {
        Intent intent = new Intent(this, ShareCalculator.class);
        startActivity(intent);
    }
    public void showBrokersList(View view){
        Intent intent = new Intent(this, BrokersList.class);
        startActivity(intent);
    }
    public void contactUs(View view){
        Intent intent = new Intent(this, ContactUs.class);
        startActivity(intent);
    }

    public void FinancialNews(View v){
        Intent intent = new Intent(this, NewsNepse.class);
        startActivity(intent);
    }

    /**
     * Parsing happens in onPostExecute on the main thread. Rows are only appended to history,
     * never cleared.
     */
    private class HistoryWalaAsyncTask extends
            AsyncTask<String, Void, String> {
        JSONObject historyObject;
        JSONArray firstArray;

        @Override
        protected String doInBackground(String... urls) {
            return JSONFeedReader.readJSONFeed(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects an object whose "history" key holds an array of arrays. A null or
                // non-object response throws here before any row is added, and the catch picks its
                // message by whether the result was null.
                JSONObject rootObject = new JSONObject(result);
                JSONArray datedArray = rootObject.getJSONArray("history");
                for (int i = 0; i < datedArray.length(); i++) {
                    firstArray = datedArray.getJSONArray(i);
                    JSONObject historyObject = new JSONObject();
                    // Each pass writes the same two keys, so the result equals a single write. An
                    // entry with fewer than two elements, or a date shorter than 10 characters,
                    // throws and ends the whole loop in the catch, which shows the rows added so far
                    // and a message. An empty entry adds an object without keys, and the adapter
                    // then leaves that row's text unset.
                    for (int j = 0; j < firstArray.length(); j++) {
                        historyObject.put("date", firstArray.getString(0).substring(0,
                                10));
                        historyObject.put("price", firstArray.getString(1));
                    }
                    history.add(historyObject);
                }
                historyAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
                // Notifying here still shows any rows added before the failure.
                historyAdapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), result == null ? "Internet connection was lost."
                        : "Error updating Data", Toast.LENGTH_SHORT).show();
            }

        }
    }

}
