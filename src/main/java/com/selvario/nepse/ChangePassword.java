/*
 * Lets a user change their password: the email comes from the starting Intent, the three fields
 * are checked on the UI thread, and an AsyncTask POSTs a JSON body with the email, old password
 * and new password. A reply containing "successfully" opens StartingPlace and closes this screen;
 * anything else shows a warning in tvForWarning, the one TextView every check writes its message
 * to.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends SherlockActivity {

	/**
	 * twoPasswordsOkay carries the result of arePasswordsEqual into ChangePasswordThen, so the two
	 * must run in that order.
	 */
	boolean areFieldsEmpty = true, twoPasswordsOkay;
	EditText etOldPass, etNewPass1, etNewPass2;
	String oldPass, newPass1, newPass2, emailString;
	TextView tvForWarning;
	Intent gettingIntent;
	Dialog dialog = null;
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));
		
		gettingIntent = getIntent();
		emailString = gettingIntent.getStringExtra("email");

		tvForWarning = (TextView) findViewById(R.id.tvWarningPlaces);
		etOldPass = (EditText) findViewById(R.id.oldPassword);
		etNewPass1 = (EditText) findViewById(R.id.new_password_1);
		etNewPass2 = (EditText) findViewById(R.id.new_password_2);
	}

	public void ChangePassword(View v) {

		// The non-short-circuit | evaluates all three checks; any blank or whitespace-only field
		// stops here before any value is read.
		if (isEmpty(etOldPass) | isEmpty(etNewPass1) | isEmpty(etNewPass2)) {
			areFieldsEmpty = false;
			tvForWarning.setVisibility(View.VISIBLE);
			tvForWarning.setText("All fields must be filled");
			return;
		} else {
			tvForWarning.setVisibility(View.GONE);
			// Values are trimmed, so surrounding spaces neither count toward the length rule nor
			// reach the server.
			oldPass = etOldPass.getText().toString().trim();
			newPass1 = etNewPass1.getText().toString().trim();
			newPass2 = etNewPass2.getText().toString().trim();
			arePasswordsEqual();
			ChangePasswordThen();

		}

	}

	private boolean isEmpty(EditText et) {
		if (et.getText().toString().trim().length() == 0) {
			return true;
		}
		return false;
	}

	private void arePasswordsEqual() {
		if (newPass1.equals(newPass2)) {
			twoPasswordsOkay = true;
		} else {
			twoPasswordsOkay = false;
		}
	}

	private void ChangePasswordThen() {
		// Checks run in order: matching, then length above 5 (at least 6 characters after
		// trimming), then connectivity. When offline, no request is made and no message is shown.
		if (twoPasswordsOkay) {
			tvForWarning.setVisibility(View.GONE);
			if (newPass1.length() > 5) {
				if (new AppEssentials().checkConnection(getApplicationContext())) {
					JSONObject SendThisObject = new JSONObject();
					try {
						SendThisObject.put("email", emailString);
						SendThisObject.put("old_password", oldPass);
						SendThisObject.put("new_password", newPass1);
					} catch (JSONException e) {

						e.printStackTrace();
					}
					new ChangeThePassword().execute(SendThisObject);
				}
			} else {
				tvForWarning.setVisibility(View.VISIBLE);
				tvForWarning
						.setText("Passwords must be at least 6 characters");

			}
		} else {
			tvForWarning.setVisibility(View.VISIBLE);
			tvForWarning.setText("Passwords don't match");
		}
	}

	private class ChangeThePassword extends
			AsyncTask<JSONObject, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(context,
					R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected String doInBackground(JSONObject... arg0) {
			JSONObject portfolioInfo = arg0[0];
			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(AppEssentials.changeThePassword());
			StringBuilder builder = new StringBuilder();

			try {

				StringEntity se = new StringEntity(portfolioInfo.toString(), "UTF-8");
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));

				httppost.setEntity(se);

				HttpResponse response = httpclient.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only a 200 reply has its body read; any other status returns an empty string and
				// a thrown exception returns null, and onPostExecute treats both as failure.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(content));
						String line;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
					} finally {
						content.close();
					}
				}
				return builder.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("AddToPortfolio", String.valueOf(result));
			// The dialog is cancelled first so it closes whatever the outcome.
			dialog.cancel();
			// Success is judged only by that word appearing in the body; a null or empty body,
			// such as from a failed request, also shows the old-password warning.
			if (result != null && result.contains("successfully")) {

				Toast.makeText(getApplicationContext(),
						"Password changed sucessfully", Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(ChangePassword.this,
						StartingPlace.class);
				startActivity(intent);
				// finish removes this screen, so Back from StartingPlace does not return to the
				// form.
				finish();
			} else {

				tvForWarning.setVisibility(View.VISIBLE);
				tvForWarning.setText("Incorrect old password");
			}
		}
	}

	/**
	 * Leaves without sending anything.
	 */
	public void Cancel(View v) {
		finish();
	}

}
