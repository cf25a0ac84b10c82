/*
 * Shows a paged list of news items fetched with Volley and opens a tapped item in
 * DetailNewsActivity. Each POST to AppEssentials.newsURL returns a page: its items are appended to
 * newsItems, and its last_id becomes the cursor for the next request, sent as current_id. The
 * first request sends no cursor. After each successful page the whole list is published in
 * AppEssentials.news, while a tapped row passes only its position. loadMore requests the page
 * after last_id, and the scroll listener decides when the load-more view is visible.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.agimind.widget.SlideHolder;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsNepse extends SherlockActivity {

    ListView lvNews;
    ArrayList<JSONObject> newsItems;
    AdapterNews adapter;
    RequestQueue queue;
    /**
     * Cursor of the newest page read: empty until the first successful response, then the server's
     * last_id, which is sent back as current_id.
     */
    String last_id;
    TextView tvLoadMore;
    private SlideHolder mSlideHolder;
    boolean showViewMoreOptions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_nepse);
        lvNews = (ListView) findViewById(R.id.lv_news_nepse);
        tvLoadMore = (TextView) findViewById(R.id.tv_load_more);

        newsItems = new ArrayList<JSONObject>();
        adapter = new AdapterNews(this, R.layout.row_news, newsItems);
        lvNews.setAdapter(adapter);

        // The listener reveals the load-more view only when the last row is on screen, and a request
        // that leaves the list empty reveals it too; the view starts hidden.
        lvNews.setOnScrollListener(new EndlessScrollListener());
        tvLoadMore.setVisibility(View.GONE);
        mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
        LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_news);
        llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));
        // action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.red_dark_background)));
        // One queue serves the activity's whole life; onDestroy stops it.
        queue = Volley.newRequestQueue(this);
        // Starting from an empty cursor makes getParams send no current_id, so the first page is
        // requested.
        last_id = "";
        getNewsUsingVolley(last_id);
        lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> ad, View v, int pos, long id) {
                Intent intent = new Intent(
                        NewsNepse.this,
                        DetailNewsActivity.class);
                // Only the position is sent. It is an index into newsItems, which each successful
                // page also stores in AppEssentials.news.
                intent.putExtra("position", pos);
                startActivity(intent);
            }
        });

    }

    /**
     * Queues one POST. Volley delivers its response and error callbacks on the main thread, so
     * both listeners can touch views directly.
     */
    private void getNewsUsingVolley(final String latestId) {
        String url = AppEssentials.newsURL;

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Bodies of 50 characters or fewer are taken as the end of the feed and
                        // only raise a toast; longer bodies are parsed as a page. For example, a
                        // 20-character reply shows "No more news to load" and leaves last_id as it
                        // was.
                        if(response.length()>50){
                            JSONObject jObject;
                            try {
                                jObject = new JSONObject(response);
                                // last_id is stored before the news array is read, so a reply that
                                // has last_id but no news array still moves the cursor forward
                                // even though nothing is added.
                                last_id = jObject.getString("last_id");
                                JSONArray newsArray = jObject.getJSONArray("news");
                                for (int i = 0; i < newsArray.length(); i++) {
                                    JSONObject tempObject = newsArray.getJSONObject(i);
                                    newsItems.add(tempObject);
                                }
                                // Pages accumulate, with new items following the old ones, and the
                                // shared field now refers to the same list object as newsItems.
                                AppEssentials.news = newsItems;
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (newsItems.isEmpty()) tvLoadMore.setVisibility(View.VISIBLE);
                            }


                        }else{
                            Toast.makeText(getApplicationContext(), "No more news to load", Toast.LENGTH_SHORT).show();
                            if (newsItems.isEmpty()) tvLoadMore.setVisibility(View.VISIBLE);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures show a toast; last_id is unchanged, so loading more asks
                        // for the same page again.
                        Toast.makeText(getApplicationContext(), "Error updating Data", Toast.LENGTH_SHORT).show();
                        if (newsItems.isEmpty()) tvLoadMore.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // On the first call latestId is empty, so the body carries no current_id;
                // equalsIgnoreCase against the empty string acts only as an emptiness test.
                if (!latestId.equalsIgnoreCase("")) {
                    params.put("current_id", latestId + "");
                }
                return params;
            }

        };
        queue.add(postRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's cache and network dispatchers, so requests still waiting in the queue
        // are not processed once the activity is gone.
        queue.stop();
    }

    public void loadMore(View v) {
        getNewsUsingVolley(last_id);
        // The view is hidden as soon as the request is queued. The scroll listener shows it again
        // when the last row is on screen, and an ended or failed feed shows it only while the list
        // is empty.
        tvLoadMore.setVisibility(View.GONE);
    }

    /*
     * insert menu items in actionbar
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Only enables the home button, which toggles the slide menu; no menu items are inflated
        // here.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        return true;
    }

    /*
     * get the id of the user's selected item in actionbar
     */
    @Override
    public boolean onOptionsItemSelected(
            com.actionbarsherlock.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                mSlideHolder.toggle();
                break;


            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Toggles the load-more view from the scroll position alone and never requests data itself.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 0;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            System.out.println("visible item count " + visibleItemCount
                    + " items of " + totalItemCount + " items, last item is "
                    + view.getLastVisiblePosition());
            // getLastVisiblePosition is -1 while no row is laid out, as with an empty list, and
            // the view then keeps its current visibility. With 10 rows, a last visible position of
            // 9 shows the view and 7 hides it.
            if (view.getLastVisiblePosition() != -1) {
                if (view.getLastVisiblePosition() == totalItemCount - 1) {
                    tvLoadMore.setVisibility(View.VISIBLE);
                    System.out
                            .println("showing " + visibleItemCount
                                    + " items of " + totalItemCount
                                    + " items, last item is "
                                    + view.getLastVisiblePosition());
                } else {
                    tvLoadMore.setVisibility(View.GONE);
                    System.out.println("hiding " + visibleItemCount
                            + " items of " + totalItemCount
                            + " items, last item is "
                            + view.getLastVisiblePosition());
                }
            }

        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

    }

    public void LiveShares(View v) {

        Intent i = new Intent(this, NepseStartingPlace.class);
        startActivity(i);

    }

    public void TopPlayers(View v) {

        Intent i = new Intent(this, TurnOvers.class);
        startActivity(i);
    }

    public void MarketSummary(View v) {

        Intent i = new Intent(this, MarketInformation.class);
        startActivity(i);

    }

    public void StatusAndIndices(View v) {

        Intent i = new Intent(this, StatusAndIndices.class);
        startActivity(i);

    }

    public void GoldFuelSilver(View v) {

        Intent i = new Intent(this, GoldSilverFuel.class);
        startActivity(i);

    }

    public void ExchangeRates(View v) {

        Intent i = new Intent(this, ExchangeRates.class);
        startActivity(i);

    }


    /**
     * This is the news screen, so its own menu entry only toggles the slide menu instead of
     * starting a new activity.
     */
    public void FinancialNews(View v) {

        mSlideHolder.toggle();
    }

    public void Login(View v) {

        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);

    }

    public void Companies(View view) {

        Intent i = new Intent(this, ListedCompanies.class);
        startActivity(i);

    }

    public void ShareCalculator(View view) {

        Intent i = new Intent(this, ShareCalculator.class);
        startActivity(i);

    }
    public void showBrokersList(View view) {

        Intent i = new Intent(this, BrokersList.class);
        startActivity(i);

    }
    public void contactUs(View view) {

        Intent i = new Intent(this, ContactUs.class);
        startActivity(i);

    }
}
