/*
 * Opens the link passed in the "linkToSite" extra in a full-screen WebView with JavaScript on and
 * file access off. It first checks that the link uses http or https and finishes otherwise. The
 * action bar's home item closes the screen.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class WebViewPromos extends SherlockActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		String link = i.getStringExtra("linkToSite");
		WebView webView = new WebView(this);
		setContentView(webView);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_dark_background)));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		// For example, a file: link or a missing extra closes the screen before anything loads.
		if (!isWebLink(link)) {
			finish();
			return;
		}
		Toast.makeText(getApplicationContext(), "I have to go to " + link,
				Toast.LENGTH_SHORT).show();
		webView.loadUrl(link);

	}

	private static boolean isWebLink(String link) {
		if (link == null) {
			return false;
		}
		String scheme = Uri.parse(link.trim()).getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setHomeButtonEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this screen. Every other item is reported as unhandled.
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;

		default:
			// other menu items...
		}

		return handled;
	}

}
