/*
 * Shows a subscription screen with three payment sections, at most one visible at a time. Each
 * show method hides all three before revealing its own. ok closes the screen, and goToWebsite
 * hands a fixed web address to whatever app handles ACTION_VIEW.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

public class HowToSubscribe extends SherlockActivity {

    //liner layout of options
    LinearLayout llbank, llesewa, llhomeDelivery;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_subscribe);
        llbank = (LinearLayout) findViewById(R.id.ll_bank_deposit);
        llesewa = (LinearLayout) findViewById(R.id.ll_pay_through_esewa);
        llhomeDelivery = (LinearLayout) findViewById(R.id.ll_home_delivery);
        // All sections start hidden, so the screen opens with none shown until a show method runs.
        hideAllSections();
        ActionBar actionBar = getSupportActionBar();
        Resources res = getResources();
        actionBar.setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.red_dark_background)));
    }

    private void hideAllSections() {
        llbank.setVisibility(View.GONE);
        llesewa.setVisibility(View.GONE);
        llhomeDelivery.setVisibility(View.GONE);

    }

    //Show bank layout
    public void showBank(View v){
        // Hiding everything first keeps the one-section rule, whichever section was open before.
        hideAllSections();
        llbank.setVisibility(View.VISIBLE);
    }
    //show esewa layout
    public void showEsewa(View v){
        hideAllSections();
        llesewa.setVisibility(View.VISIBLE);
    }
    //show home delivery layout
    public void showHomeDelivery(View v){
        hideAllSections();
        llhomeDelivery.setVisibility(View.VISIBLE);
    }
    //back to previous layout
    public void ok(View v){
        // Finishing returns to whichever activity started this one.
        finish();
    }
    //see complete by loading into site
    public void goToWebsite(View v){
        String url = "http://www.stockapp.example/nepse";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

}
