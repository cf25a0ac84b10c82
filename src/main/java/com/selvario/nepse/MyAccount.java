/*
 * Shows the user's account details, all taken from the starting intent's extras. Email, phone and
 * name are shown as given, while the registration, subscription and expiry values are cut down to
 * the text before the first T. The action bar's home button toggles the slide-out menu.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

public class MyAccount extends SherlockActivity {
	String emailString;
	String phoneString;
	String nameString;
	String registrationdateString;
	String expirydateString;
	String subscriptionDate;
	TextView tvEmail;
	TextView tvPhone;
	TextView tvName;
	TextView tvRegDate;
	TextView tvSubsDate;
	TextView tvExpDate;
	
	Intent gettingIntent;
	SlideHolder mSlideHolder;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		tvEmail = (TextView) findViewById(R.id.tv_email_of_user);
		tvPhone = (TextView) findViewById(R.id.tv_phone_number_of_user);
		tvName = (TextView) findViewById(R.id.tv_name_of_user);
		tvRegDate = (TextView) findViewById(R.id.tv_registration_date_of_user);
		tvSubsDate = (TextView) findViewById(R.id.tv_subscription_date_of_user);
		tvExpDate = (TextView) findViewById(R.id.tv_expiry_date_of_user);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

		ActionBar ac = getSupportActionBar();
		ac.setBackgroundDrawable((new ColorDrawable(getResources().getColor(
				R.color.red_dark_background))));

		gettingIntent = getIntent();
		// getStringExtra returns null for an absent extra. The three date extras must be present,
		// since DateChopper calls split on them without a null check.
		emailString = gettingIntent.getStringExtra("email");
		phoneString = gettingIntent.getStringExtra("phone");
		nameString = gettingIntent.getStringExtra("name");
		registrationdateString = gettingIntent.getStringExtra("regDate");
		expirydateString = gettingIntent.getStringExtra("expDate");
		subscriptionDate =gettingIntent.getStringExtra("subsDate");
		Log.i("date", registrationdateString);

		tvEmail.setText(emailString);
		tvPhone.setText(phoneString);
		tvName.setText(nameString);
		tvRegDate.setText(DateChopper(registrationdateString));
		tvSubsDate.setText(DateChopper(subscriptionDate));
		tvExpDate.setText(DateChopper(expirydateString));
	}

	// Keeps only the date part of an ISO timestamp
	private String DateChopper(String date) {
		// Splitting on T returns the text before the first T. A value with no T comes back whole,
		// and an empty string comes back empty.
		String[] content = date.split("T");
		return content[0];
	}

	/**
	 * No menu is inflated, so the only item handled is the home button.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			return true;
		default:
			return false;
		}
	}
}
