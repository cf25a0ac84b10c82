/*
 * Shows gold, silver and fuel prices fetched as JSON from two server paths, and shows a second
 * figure for each metal rate scaled by gramToTola. When a connection is available, onCreate starts
 * both fetches behind a waiting dialog. Without one, it fills the screen from the rows last cached
 * in the database under "bullion" and "fuel". Each fetch task writes its raw response to that
 * cache and then hands it to the matching populate method, so the online and offline paths parse
 * the same text. Refresh blanks the fields and reruns both tasks without the dialog, and the
 * slider handlers start other screens.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoldSilverFuel extends SherlockActivity {

    private String rootPath = AppEssentials.ServerAddress();
    /**
     * Multiplies each of the three metal rates in populateUsingThisGoldString. The products go to
     * the three *Tola views, while the unscaled rate strings go to the other three metal views.
     */
    final double gramToTola = 1.16638038;
    TextView tejGold, plane, halGold, silvery, petrol, diesl, kerosine, lpgas,
            tvTejabiTola, tvHallmarkTola, tvSilverTola, planeA1, tvDate;

    /**
     * Both URLs are built once from the server root and passed to the tasks as their single
     * argument.
     */
    String urlGold = rootPath + "/stock_app/bullion/";
    String urlFuel = rootPath + "/stock_app/fuel/";
    Context context = this;
    Dialog dialog = null;
    DatabaseHelper dbHelper;
    private SlideHolder mSlideHolder;
    /**
     * Set once the lost-connection toast has appeared and never cleared, so that toast shows at
     * most once per activity instance, across both tasks, every refresh and the fuel populate
     * path.
     */
    boolean shouldShowToast = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gold_fuel);

        tejGold = (TextView) findViewById(R.id.tvGold);
        halGold = (TextView) findViewById(R.id.tvHallmarkgold);
        silvery = (TextView) findViewById(R.id.tvSilver);

        planeA1 = (TextView) findViewById(R.id.tvTubinfuelJetA1);
        plane = (TextView) findViewById(R.id.tvTubinfuel);
        petrol = (TextView) findViewById(R.id.tvPetrol);
        lpgas = (TextView) findViewById(R.id.tvLPgas);
        diesl = (TextView) findViewById(R.id.tvDiesel);
        kerosine = (TextView) findViewById(R.id.tvKerosine);
        tvTejabiTola = (TextView) findViewById(R.id.tvTejabiGoldTola);
        tvHallmarkTola = (TextView) findViewById(R.id.tvHallMarkGoldTola);
        tvDate = (TextView) findViewById(R.id.tv_date_gold);
        tvSilverTola = (TextView) findViewById(R.id.tvSilverTola);
        // This loading dialog is shown only in onCreate, and only FuelAsyncTask.onPostExecute
        // (or onDestroy) closes it.
        dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.waiting_ball_of_death);
        LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_gold_silver_fuel);
        // cool custom actionbar
        ActionBar actionBar = getSupportActionBar();
        Resources res = getResources();
        actionBar.setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.red_dark_background)));
        llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));

        // With a connection, both tasks run and the dialog waits for the fuel one. Without one,
        // cached data fills the views and no dialog appears.
        if (new AppEssentials().checkConnection(getApplicationContext())) {
            dialog.show();
            new GoldenAsyncTask().execute(urlGold);
            new FuelAsyncTask().execute(urlFuel);
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection available, please try again later",
                    Toast.LENGTH_SHORT).show();
            whatIfWeDontHaveInternet();
        }
        // Assigned after the tasks start, which is fine: their callbacks run on the main thread
        // only after onCreate returns. The menu handler and GoldFuelSilver both use this holder.
        mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

    }

    @Override
    protected void onDestroy() {
        // A fetch still running must not leave its waiting dialog on this window.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Offline path: for each cache key, the loop keeps the "data" column of the last row the
     * cursor returns. With no gold row the text stays "starting data", which is not a JSON array,
     * so the gold parse fails and the gold views keep their layout text. With no fuel row the
     * empty string also fails to parse, and the six fuel views are set to empty strings. Neither
     * default is null, so no lost-connection toast appears here.
     */
    private void whatIfWeDontHaveInternet() {
        dbHelper = NepseSingleton.getDatabaseHelper();
        Cursor fetchedData = dbHelper.getData("bullion");
        String theLiveDataOfGold = "starting data";
        if (fetchedData != null && fetchedData.moveToFirst()) {

            do {
                theLiveDataOfGold = fetchedData.getString(fetchedData
                        .getColumnIndex("data"));
            } while (fetchedData.moveToNext());
        }
        dbHelper.close();
        if (fetchedData != null) fetchedData.close();
        populateUsingThisGoldString(theLiveDataOfGold);
        dbHelper = NepseSingleton.getDatabaseHelper();
        fetchedData = dbHelper.getData("fuel");
        String theLiveDataOfFuel = "";
        if (fetchedData != null && fetchedData.moveToFirst()) {

            do {
                theLiveDataOfFuel = fetchedData.getString(fetchedData
                        .getColumnIndex("data"));
            } while (fetchedData.moveToNext());
        }
        dbHelper.close();
        if (fetchedData != null) fetchedData.close();
        populateUsingThisFuelString(theLiveDataOfFuel);

    }

    // options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Enabling the home button makes its clicks arrive as android.R.id.home, which
        // onOptionsItemSelected maps to toggling the slider.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    // menu click listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                mSlideHolder.toggle();
                break;
            case R.id.refresh:
                RefreshThePage();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Blanks every price view but not tvDate, which keeps its last text until a new non-empty date
     * arrives, then reruns both fetches. The waiting dialog is not shown here, though the fuel
     * task still calls cancel on it. Without a connection nothing is cleared.
     */
    public void RefreshThePage() {
        if (new AppEssentials().checkConnection(getApplicationContext())) {
            tejGold.setText(" ");
            halGold.setText(" ");
            silvery.setText(" ");

            planeA1.setText(" ");
            plane.setText(" ");
            petrol.setText(" ");
            lpgas.setText(" ");
            diesl.setText(" ");
            kerosine.setText(" ");
            tvTejabiTola.setText(" ");
            tvHallmarkTola.setText(" ");
            tvSilverTola.setText(" ");
            new GoldenAsyncTask().execute(urlGold);
            new FuelAsyncTask().execute(urlFuel);
            Toast.makeText(getApplicationContext(), "Refreshing", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }


    private class GoldenAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... gold) {
            // Runs off the main thread and returns the raw body; a null return is handled in
            // onPostExecute as a lost connection.
            return JSONFeedReader.readJSONFeed(gold[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a non-null response is cached. The date comes from the first element's "date"
            // key and falls back to an empty string when the text, the array or that key is
            // unreadable, but the response itself is stored either way.
            if (result != null) {
                String date = null;
                try {
                    JSONArray jsonarray = new JSONArray(result);
                    date = jsonarray.getJSONObject(0).getString("date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (date == null || date.length() == 0) {
                    date = "";
                }
                dbHelper = NepseSingleton.getDatabaseHelper();
                dbHelper.updateThisThing("bullion", result, date);
                dbHelper.close();
                populateUsingThisGoldString(result);
            } else {
                // Shares the once-only flag with the fuel path, so if both fetches fail a single
                // lost-connection toast covers them.
                if (!shouldShowToast) {
                    Toast.makeText(getApplicationContext(), "Internet connection was lost.", Toast.LENGTH_SHORT).show();
                    shouldShowToast = true;
                }
            }

        }

    }

    private class FuelAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... fuel) {
            return JSONFeedReader.readJSONFeed(fuel[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the waiting dialog whether or not the fetch worked. The gold task never
            // touches the dialog, so it can close before the gold views are filled.
            dialog.cancel();
            // A null result leaves the cache untouched and reaches populateUsingThisFuelString,
            // which then shows the lost-connection toast.
            if (result != null) {
                dbHelper = NepseSingleton.getDatabaseHelper();
                // The fuel cache always gets this fixed text as its date, rather than one read
                // from the response.
                dbHelper.updateThisThing("fuel", result, "3 16 pm on saturday");// starter date
                dbHelper.close();
            }
            populateUsingThisFuelString(result);
        }

    }

    /**
     * Parses the first array element and sets the six fuel views. Keys are read in this order:
     * petrol, diesel, LP gas, kerosene, Jet A-1, turbine fuel. If one is missing, the catch leaves
     * it and the later values as empty strings and the views are still set; for example, a missing
     * "LP Gas:" key shows petrol and diesel and blanks the other four. The locals petrol, lpgas
     * and kerosine hide the fields of the same name, hence the this. prefix on those views.
     */
    private void populateUsingThisFuelString(String result) {
        String jetA1fuel = "";
        String turbineFuel = "";
        String kerosine = "";
        String lpgas = "";
        String diesel = "";
        String petrol = "";

        if (result != null) {
            try {
                JSONArray jsonarray = new JSONArray(result);
                JSONObject jsonobject = jsonarray.getJSONObject(0);
                petrol = jsonobject.getString("Petrol(MS):");
                diesel = jsonobject.getString("Diesel(HSD):");
                lpgas = jsonobject.getString("LP Gas:");
                kerosine = jsonobject.getString("Kerosene(SKO):");
                jetA1fuel = jsonobject.getString("Aviation Turbine Fuel(Jet A-1):");
                turbineFuel = jsonobject.getString("Aviation Turbine Fuel:");

            } catch (Exception e) {
                e.printStackTrace();
            }
            planeA1.setText(jetA1fuel);
            plane.setText(turbineFuel);
            this.petrol.setText(petrol);
            this.lpgas.setText(lpgas);
            diesl.setText(diesel);
            this.kerosine.setText(kerosine);
        } else {
            if (!shouldShowToast) {
                Toast.makeText(getApplicationContext(), "Internet connection was lost.", Toast.LENGTH_SHORT).show();
                shouldShowToast = true;
            }
        }
    }

    /**
     * Reads silver, hallmark gold, tejabi gold and date from the first array element. Null or
     * unreadable input changes nothing on screen.
     */
    private void populateUsingThisGoldString(String result) {
        if (result != null) {
            double tejabiSun = 0, hallMarkSun = 0, chadi = 0;
            String tejabi = "", hallmark = "", silver = "", date = "";
            try {
                JSONArray jsonarray = new JSONArray(result);
                JSONObject jsonobject = jsonarray.getJSONObject(0);
                silver = jsonobject.getString("SILVER");
                hallmark = jsonobject.getString("HALLMARK GOLD");
                tejabi = jsonobject.getString("TEJABI GOLD");
                date = jsonobject.getString("date");

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Reached only after all four keys were read; each rate string is parsed as a double
            // and multiplied by gramToTola.
            tejabiSun = Double.parseDouble(tejabi) * gramToTola;
            hallMarkSun = Double.parseDouble(hallmark) * gramToTola;
            chadi = Double.parseDouble(silver) * gramToTola;
            tejGold.setText(tejabi);
            halGold.setText(hallmark);
            silvery.setText(silver);
            // An empty date leaves tvDate showing its previous text.
            if (date.length() != 0) {
                tvDate.setText("As of " + date);
            }
            // Math.round returns a long, and the float cast makes the text end in ".0". For
            // example, a rate of "1000" gives 1166.38038, which rounds to 1166 and is shown as
            // "1166.0".
            tvTejabiTola.setText(((float) Math.round(tejabiSun)) + "");
            tvHallmarkTola.setText(((float) Math.round(hallMarkSun)) + "");
            tvSilverTola.setText(((float) Math.round(chadi)) + "");
        }
    }

    // slider buttons
    public void LiveShares(View v) {
        // Each slider handler takes a View, as layout click handlers must, and starts the named
        // activity on top of this one without finishing it.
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
        // Unlike the other slider handlers, this one starts no activity and only toggles the
        // slider.
        mSlideHolder.toggle();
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

    public void showBrokersList(View view) {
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
}
