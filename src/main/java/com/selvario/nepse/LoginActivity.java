/*
 * Signs a user in and opens the portfolio screen. onCreate binds the fields and calls
 * ReadSavedPassword, which refills them and logs in at once when the "save" flag was stored.
 * loginUser checks the connection, hides the keyboard and runs loginUserAsyncTask, which shows a
 * waiting dialog, posts the email and password as JSON and returns the HTTP status line and body.
 * Back on the UI thread it saves the credentials with ShouldSavePassword, then either opens
 * PortFolio with the account details or shows the server's reply. The fields dialog, intent,
 * emailAddress and sendThisPassword carry state between these steps.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SherlockActivity {

	private SlideHolder mSlideHolder;
	EditText emailTextView, passwordTextView;
	/**
	 * Built in onCreate to target PortFolio; onPostExecute adds the extras and starts it.
	 */
	Intent intent;
	String emailAddress;
	/**
	 * Password as actually sent by the last request, so later edits to the field do not reach the
	 * portfolio screen.
	 */
	String sendThisPassword = "";

	Context context = this;
	/**
	 * Set in onPreExecute and cancelled at the end of onPostExecute; a second login started before
	 * the first ends replaces this reference.
	 */
	Dialog dialog = null;

	// this checkbox check to save the password.
	CheckBox cbSavePassword;

	// the password of the last login, kept in memory when it is not to be saved
	static String lastPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = new Intent(this, PortFolio.class);
		
		setContentView(R.layout.login);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		emailTextView = (EditText) findViewById(R.id.login_email);
		passwordTextView = (EditText) findViewById(R.id.login_password);
		cbSavePassword = (CheckBox) findViewById(R.id.chkBoxRememberMe);

		LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_my_portfolio);
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_dark_background)));

		ReadSavedPassword();
	}

	// ***********************************To read the saved password
	// ******************************************
	private void ReadSavedPassword() {
		// get previous userName and password is available
		SharedPreferences unPwd = getSharedPreferences("unPwd", MODE_PRIVATE);
		String userName = unPwd.getString("userName", "");
		String pwd = unPwd.getString("pwd", "");
		// Stored by ShouldSavePassword as the checkbox state; false when nothing has been saved
		// yet.
		boolean save = unPwd.getBoolean("save", false);

		// Only a stored save flag triggers the refill and the automatic login; the email field is
		// passed just to fill loginUser's View parameter, which it does not use.
		if (save == true) {
			emailTextView.setText(userName);
			passwordTextView.setText(pwd);
			cbSavePassword.setChecked(true);

			// automatically, login the the user to the portfolio
			loginUser(emailTextView);
		}
	}

	public void subscriptionInfo(View v) {
		Intent gettingIntent = new Intent(this, HowToSubscribe.class);
		startActivity(gettingIntent);
	}

	// **************************** To save the password if the checkbox is
	// checked *****************
	private void ShouldSavePassword() {
		// save the preference
		SharedPreferences userNamePwd = getApplicationContext()
				.getSharedPreferences("unPwd", MODE_PRIVATE);
		SharedPreferences.Editor unPwdEditor = userNamePwd.edit();
		unPwdEditor.putString("userName", emailTextView.getText().toString());
		// lastPassword is static, so it outlives this activity instance, and it is set on every
		// login result whether or not the box is checked.
		lastPassword = passwordTextView.getText().toString();
		// The user name is always stored, but the password only when the box is checked; otherwise
		// any stored one is removed, so unchecking forgets it on the next login.
		if (cbSavePassword.isChecked())
			unPwdEditor.putString("pwd", lastPassword);
		else
			unPwdEditor.remove("pwd");
		unPwdEditor.putBoolean("save", cbSavePassword.isChecked());
		// commit writes synchronously, so the values are stored before the next screen starts.
		unPwdEditor.commit();
	}

	// ************************** End of shared preferences
	// *********************************************************

	public class loginUserAsyncTask extends
			AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new Dialog(context, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {

			JSONObject postExecuteData = new JSONObject();
			HttpClient client = new DefaultHttpClient();
			client = WebClientDevWrapper.wrapClient(client);

			HttpPost httpPost = new HttpPost(AppEssentials.LogTheUserIn());
			JSONObject holder = new JSONObject();

			// Captured here so onPostExecute reports the email that was actually sent.
			emailAddress = emailTextView.getText().toString();

			String response = null;
			try {
				holder.put("email", emailTextView.getText());
				holder.put("password", passwordTextView.getText());
				sendThisPassword = passwordTextView.getText().toString();

				StringEntity se;

				// The body is the JSON object with "email" and "password", encoded as UTF-8 and
				// marked application/json.
				se = new StringEntity(holder.toString(), "UTF-8");
				se.setContentType(new BasicHeader("Content-Type",
						"application/json"));

				httpPost.setEntity(se);

				HttpResponse httpResponse = client.execute(httpPost);
				Log.i("NEPSE", httpResponse.getStatusLine().toString());

				response = EntityUtils.toString(httpResponse.getEntity());

				// The whole status line is kept, e.g. "HTTP/1.1 200 OK"; onPostExecute only checks
				// that it contains "OK".
				postExecuteData.put("status", httpResponse.getStatusLine().toString());
				postExecuteData.put("data", response);
				return postExecuteData;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				// Any exception above ends here with status "failed" and no "data" key.
				postExecuteData.put("status", "failed");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return postExecuteData;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Runs on every outcome, so the credentials and checkbox state are stored even when
			// the login fails.
			ShouldSavePassword();
			try{
				String status = result.getString("status");
				// For a "failed" result this lookup throws because "data" is absent, which lands
				// in the catch and shows the lost-connection toast.
				String response = result.getString("data");
				// e.g. "HTTP/1.1 200 OK" passes, while "HTTP/1.1 401 Unauthorized" puts the body
				// into the error view.
				if (status.contains("OK")) {
					Log.i("Login" , status);
					Bundle b = new Bundle();
					b.putString("password", sendThisPassword);
					b.putString("details", response);
					b.putString("email", emailAddress);
					// Extras are added before the body is parsed, so a body that is not a JSON
					// object still throws below and the portfolio is not opened.
					intent.putExtras(b);
					JSONObject accountDetails = new JSONObject(response);
					if(accountDetails.has("message")){
						final String message = accountDetails.getString("message");
						// Any "message" other than "ok" (case-insensitive) is shown first, and the
						// portfolio opens only when the dialog's button is pressed.
						if(!message.equalsIgnoreCase("ok")){
							final Dialog dialogMessage = new Dialog(LoginActivity.this);
							dialogMessage.setContentView(R.layout.dialog_message_portfolio);
							dialogMessage.setTitle("Message");
							TextView tv = (TextView)dialogMessage.findViewById(R.id.tv_login_message);
							tv.setText(message);
							Button dismiss = (Button)dialogMessage.findViewById(R.id.btn_message_dismiss);
							dismiss.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialogMessage.dismiss();
									startActivity(intent);
								}
							});
							dialogMessage.show();
						}
						else{
							startActivity(intent);
						}
					}
					else{
						startActivity(intent);
					}
				} else {
					TextView unsuccessfulLoginView = (TextView)findViewById(R.id.login_unsuccessful_view);
					unsuccessfulLoginView.setVisibility(View.VISIBLE);
					unsuccessfulLoginView.setText(response);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Internet connection was lost.", Toast.LENGTH_SHORT).show();
			}
			// Reached after both the success and the error paths, since the catch does not return.
			dialog.cancel();
		}
	}

	public void loginUser(View view) {
		AppEssentials appEssentials = new AppEssentials();
		// Without a connection no request is made and only a toast is shown.
		if(appEssentials.checkConnection(getApplicationContext())){
			// on clicking the button below the softkeyboard goes away
			InputMethodManager imm = (InputMethodManager) getSystemService(
				      INPUT_METHOD_SERVICE);
			// Hides the keyboard through the password field's window token.
			imm.hideSoftInputFromWindow(passwordTextView.getWindowToken(), 0);
			new loginUserAsyncTask().execute();
		}
		else{
			Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
		}
	}

	public void registerUser(View view) {
		AppEssentials appEssentials = new AppEssentials();
		// Without a connection nothing happens and no message is shown.
		if(appEssentials.checkConnection(getApplicationContext())){
			Intent gettingIntent = new Intent(this, RegisterActivity.class);
			startActivity(gettingIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Only the home button is handled; other items return false.
		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			result = true;
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Each of these View-taking handlers starts one other screen with no extras.
	 */
	public void LiveShares(View v) {
		Intent gettingIntent = new Intent(this, NepseStartingPlace.class);
		startActivity(gettingIntent);
	}

	public void TopPlayers(View v) {
		Intent gettingIntent = new Intent(this, TurnOvers.class);
		startActivity(gettingIntent);
	}

	public void MarketSummary(View v) {
		Intent gettingIntent = new Intent(this, MarketInformation.class);
		startActivity(gettingIntent);
	}

	public void StatusAndIndices(View v) {
		Intent gettingIntent = new Intent(this, StatusAndIndices.class);
		startActivity(gettingIntent);
	}

	public void GoldFuelSilver(View v) {
		Intent gettingIntent = new Intent(this, GoldSilverFuel.class);
		startActivity(gettingIntent);
	}

	public void ExchangeRates(View v) {
		Intent gettingIntent = new Intent(this, ExchangeRates.class);
		startActivity(gettingIntent);
	}

	public void Login(View v) {
		// This is already the login screen, so its menu entry only toggles the slide holder.
		mSlideHolder.toggle();
	}
	
	public void Companies(View view) {
		Intent gettingIntent = new Intent(this, ListedCompanies.class);
		startActivity(gettingIntent);
	}
	
	public void FinancialNews(View v) {
		Intent gettingIntent = new Intent(this, NewsNepse.class);
		startActivity(gettingIntent);
	}

	public void ShareCalculator(View view) {
		Intent gettingIntent = new Intent(this, ShareCalculator.class);
		startActivity(gettingIntent);
	}

	public void showBrokersList(View view) {
		Intent gettingIntent = new Intent(this, BrokersList.class);
		startActivity(gettingIntent);
	}

	public void contactUs(View view) {
		Intent gettingIntent = new Intent(this, ContactUs.class);
		startActivity(gettingIntent);
	}

	public void forgotPassword(View view) {
		Intent gettingIntent = new Intent(this, ForgotPassword.class);
		startActivity(gettingIntent);
	}
	
	private void displayTheAd(){
		File galleryOfThisApp;
		
		String state = Environment.getExternalStorageState();
		// The image is only looked at when external storage is mounted read-write; the other two
		// states only log.
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
		    Log.d("PhotoCard - Permission", "can read and write");
			galleryOfThisApp = new File(Environment.getExternalStorageDirectory(),"/nepse_data/login.png");
			if(galleryOfThisApp.exists()){
				final ImageView iv = (ImageView) findViewById(R.id.imageViewThatPicture);
				 
				// Decodes the bitmap, shows it and lets the view adjust its bounds to the image's
				// aspect ratio.
				Bitmap bMap1 = BitmapFactory.decodeFile("/sdcard/nepse_data/login.png");
				iv.setImageBitmap(bMap1);
				iv.setAdjustViewBounds(true);
			}
			else{
				findViewById(R.id.imageViewThatPicture).setVisibility(View.GONE);
				// When the file is missing the image is hidden and "loginVersion" in nepsePrefs is
				// reset to 0.
				SharedPreferences nepsePrefs = getSharedPreferences("nepsePrefs", MODE_PRIVATE);
		        SharedPreferences.Editor editor = nepsePrefs.edit();
		        editor.putInt("loginVersion", 0);
		        editor.commit();
			}
		}
		else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
		    Log.d("PhotoCard - Permission", "can read but cant write");
		    //we can only read
		}
		else
		{
		    Log.d("PhotoCard - Permission", "can't read and write");
		    //we can't read or write
		}
	}
}
