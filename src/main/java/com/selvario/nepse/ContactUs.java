/*
 * Builds a contact screen whose action bar item opens a dialog of share targets. Each target sends
 * the fixed whatToShare text through a social app, SMS or email, and falls back to a web page when
 * the needed app is absent. Install checks go through appInstalledOrNot, and the Facebook and
 * Twitter paths also pick a matching activity from the ACTION_SEND resolvers and launch it
 * explicitly. The other public View-taking methods open links, a feedback mail or other screens of
 * the app; nothing in this class calls them, only the five share handlers are wired here. The
 * slide holder found in onCreate is toggled by the home button and by contactUs, so onCreate must
 * run before either.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.util.List;

public class ContactUs extends SherlockActivity {

	/**
	 * Set in onCreate; onOptionsItemSelected and contactUs dereference it.
	 */
	SlideHolder mSlideHolder;

	/**
	 * Message body sent by every one of the five share handlers wired in shareItInMedias.
	 */
	String whatToShare = "I have been using Nepse app. Its great, offers share calculator, personal profiles, gold rates, share values, graphs and a whole lot more. Get it from the playstore https://play.google.com/store/apps/details?id=com.selvario.nepse";
	/**
	 * Replaced with a new Dialog each time shareItInMedias runs.
	 */
	Dialog dialog = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

		ActionBar actionBar = this.getSupportActionBar();

		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));

		final LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_contact_us);
		// Paints the ll_contact_us row with a fully opaque colour (alpha 255).
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Enables the home icon as a button so its click reaches onOptionsItemSelected as
		// android.R.id.home.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportMenuInflater().inflate(R.menu.share_in_social_medias, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled items; false lets the framework keep dispatching unhandled ones.
		boolean retVal = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			break;

		// The item with id refresh opens the share dialog.
		case R.id.refresh:
			this.shareItInMedias();
			break;

		default:
			retVal = false;
			break;
		}

		return retVal;
	}

	private void shareItInMedias() {
		// Each call builds a fresh dialog from share_on_social_medias; the layout must contain all
		// five ll_ rows, or the setOnClickListener calls below throw NullPointerException.
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.share_on_social_medias);
		dialog.setTitle("Please choose a media to share");
		LinearLayout llfacebook = (LinearLayout) dialog.findViewById(R.id.ll_facebook);
		LinearLayout lltwitter = (LinearLayout) dialog.findViewById(R.id.ll_twitter);
		LinearLayout llgoogleplus = (LinearLayout) dialog.findViewById(R.id.ll_googleplus);
		LinearLayout llsms = (LinearLayout) dialog.findViewById(R.id.ll_sms);
		LinearLayout llemail = (LinearLayout) dialog.findViewById(R.id.ll_email);

		llfacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareOnFacebook(v);

			}
		}); 

		llemail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				emailItToFriend(v);

			}
		});  


		lltwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareOnTwitter(v);

			}
		});  


		llgoogleplus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postOnGooglePlus(v);

			}
		});  



		llsms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendViaSms(v);

			}
		});  

		dialog.show();
	}



	/**
	 * getPackageInfo throws when the Facebook package is not installed, and the catch swaps in a
	 * browser URL. Any other exception from the lookup takes the same web path.
	 */
	public static Intent getOpenFacebookIntent(Context context) {
		Intent intent;
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			Log.d("NEPSE Contact us", "found facebook app");
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
		} catch (Exception e) {
			Log.d("NEPSE Contact us","coundnot find facebook app");
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleSharesPage"));
		}
		return intent; 
	}

	public void openFacebook(View v) {
		Intent intent = getOpenFacebookIntent(this.getApplicationContext());
		startActivity(intent);
	}

	public void openTwitter(View v) {
		Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_user")); 
		startActivity(twitterIntent);
	}

	public void sendEmail(View v) {
		Intent Email = new Intent(Intent.ACTION_SEND);
		// The fixed recipient and subject give a pre-addressed feedback mail; no body text is set.
		Email.setType("plain/text");
		Email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@company.example" });
		Email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Nepse App - Feedback");
		startActivity(Email); 

	}

	public void shareOnFacebook(View view) {
		// The plain-text ACTION_SEND intent is built first so queryIntentActivities can list every
		// activity able to receive shared text.
		Intent sendIntent =  new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, whatToShare);

		PackageManager pacMan = view.getContext().getPackageManager();
		List<ResolveInfo> activitiesList = pacMan.queryIntentActivities(sendIntent, 0);

		// When the app is installed, the first resolver whose activity class name contains the
		// package string is launched explicitly via setComponent, skipping the system chooser. If
		// no name matches, nothing is started.
		if (appInstalledOrNot("com.facebook.katana")) {
			for (final ResolveInfo app : activitiesList) {
				if ((app.activityInfo.name).contains("com.facebook.katana")) {			
					ActivityInfo activity = app.activityInfo;
					ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Starts the target in a new task, resetting that task if it already exists.
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					sendIntent.setComponent(name);
					view.getContext().startActivity(sendIntent);
					break;

				}
			}
		}else {
			// Without the app, the user is sent to the mobile site; whatToShare is not passed
			// along.
			String url = "https://m.facebook.com";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}

	}

	public void shareOnTwitter(View view) {
		Intent sendIntent =  new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, whatToShare);

		PackageManager pacMan = view.getContext().getPackageManager();
		List<ResolveInfo> activitiesList = pacMan.queryIntentActivities(sendIntent, 0);

		if (appInstalledOrNot("com.twitter.android")) {
			for (final ResolveInfo app : activitiesList) {

				// Unlike the Facebook path, this matches one exact activity class name, so a
				// resolver with any other name is ignored.
				if ("com.twitter.android.PostActivity".equals(app.activityInfo.name)) {
					ActivityInfo activity = app.activityInfo;
					ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					sendIntent.setComponent(name);
					view.getContext().startActivity(sendIntent);
					break;

				}

			}
		}else {
			String url = "https://mobile.twitter.com";
			Intent twitter = new Intent(Intent.ACTION_VIEW);
			twitter.setData(Uri.parse(url));
			startActivity(twitter);
		}
	}

	public void sendViaSms(View view) {
		// ACTION_VIEW with the SMS/MMS MIME type opens a messaging app, and sms_body pre-fills the
		// message with whatToShare.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.putExtra("sms_body", whatToShare);
		i.setType("vnd.android-dir/mms-sms");
		startActivity(i);
	}

	public void emailItToFriend(View view) {
		Intent Email = new Intent(Intent.ACTION_SEND);
		Email.setType("plain/text");
		// An empty recipient array leaves the To field blank for the user to fill in.
		Email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
		Email.putExtra(android.content.Intent.EXTRA_SUBJECT, "the title of this email");
		Email.putExtra(android.content.Intent.EXTRA_TEXT, whatToShare);
		startActivity(Email);
	}


	public void postOnGooglePlus(View view) {
		boolean doesUserHaveGooglePlus;
		// ShareCompat builds a text ACTION_SEND intent, and setPackage limits delivery to the
		// Google+ package, which is why the install check below decides whether it can be started.
		Intent shareIntent = ShareCompat.IntentBuilder.from(this).setType("text/plain").setText(whatToShare).getIntent().setPackage("com.google.android.apps.plus");
		doesUserHaveGooglePlus = appInstalledOrNot("com.google.android.apps.plus");
		if (doesUserHaveGooglePlus) {
			startActivity(shareIntent);
		} else {
			String url = "https://plus.google.com";
			Intent googleplus = new Intent(Intent.ACTION_VIEW);
			googleplus.setData(Uri.parse(url));
			startActivity(googleplus);
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package name, which turns the
	 * result false. The GET_ACTIVITIES flag only widens what is fetched.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed ;
	}

	public void visitWebsite(View v) {
		String url = "http://www.company.example";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public void rateUs(View v) {
		String url = "https://play.google.com/store/apps/details?id=com.selvario.nepse";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Each navigation handler below starts a separate activity of the app with an explicit intent
	 * and passes no extras.
	 */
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

	public void Companies(View v) {
		startActivity(new Intent(this, ListedCompanies.class));	
	}	

	public void ShareCalculator(View view){
		Intent intent = new Intent(this,ShareCalculator.class);
		startActivity(intent);
	}


	/**
	 * This screen is already showing, so its own menu entry only toggles the slide holder.
	 */
	public void contactUs(View v){
		mSlideHolder.toggle();
	}

	public void showBrokersList(View view) {
		startActivity(new Intent(ContactUs.this, BrokersList.class));
	}

	public void FinancialNews(View v) {
		Intent intent = new Intent(this, NewsNepse.class);
		startActivity(intent);	
	}	


}
