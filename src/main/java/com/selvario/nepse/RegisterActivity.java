/*
 * Collects a name, email, phone number and password on a registration form, checks each field on
 * screen, and posts them as JSON to the address given by AppEssentials.RegisterTheUserL().
 * attemptRegistration runs the checks and stores each outcome in a boolean field. It starts
 * registerUserAsyncTask only when checkConnection reports a connection and all five flags are
 * true. The task shows a waiting dialog and sends the request in the background. It then searches
 * the reply text for "ok", "Fail" or "already", and either shows an email dialog whose button
 * opens LoginActivity or shows a short toast. The View-taking navigation methods each start
 * another activity.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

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

public class RegisterActivity extends SherlockActivity {
	/**
	 * Opened or closed by the action bar home button in onOptionsItemSelected.
	 */
	SlideHolder mSlideHolder;
	/**
	 * Waiting dialog created in onPreExecute of the registration task and cancelled in its
	 * onPostExecute.
	 */
	Dialog dialog = null;
	/**
	 * Created only after a reply containing "ok"; its button closes it and starts intent.
	 */
	Dialog dialog_email_check = null;
	/**
	 * Set in the constructor so the inner task can build dialogs on this activity's window.
	 */
	Context context = null;
	/**
	 * Validation results written by attemptRegistration and by the re-password focus listener; a
	 * request is sent only when all five are true.
	 */
	boolean firstNameCorrect, lastNameCorrect,emailCorrect,phoneCorrect,passwordsCorrect;
	/**
	 * Built in onCreate to open LoginActivity; used by the email dialog's button after a
	 * successful registration.
	 */
	Intent intent = null;
	public RegisterActivity() {
		context = this;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = new Intent(RegisterActivity.this,LoginActivity.class);
		setContentView(R.layout.registration);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.red_dark_background)));
		
		//copy the email into the username field when the email field loses focus
		EditText emailEditText = (EditText) findViewById(R.id.register_email);
		// When the email field loses focus, its text is copied into the username field, replacing
		// whatever the username held.
		emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
				} else {
					EditText usernameEditText = (EditText) findViewById(R.id.register_username);
					usernameEditText.setText(((EditText)view).getText().toString());
				}
			}
		});
		
		// if passwords dont match
		EditText rePasswordEditText = (EditText) findViewById(R.id.register_re_password);
		// On leaving the re-password field, compares the two passwords and then checks the first
		// one's length. A short password sets passwordsCorrect to false even when both match, e.g.
		// "abc" and "abc" still fail.
		rePasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
				} else {
					EditText passwordEditText = (EditText) findViewById(R.id.register_password);
					String password = passwordEditText.getText().toString();
					String rePassword = ((EditText)view).getText().toString();
					if(!password.equals(rePassword)){ 
						Toast.makeText(getApplicationContext(),"passwords don't match" , Toast.LENGTH_SHORT).show();
						passwordsCorrect = false;
					}else{
						passwordsCorrect = true;
					}
					if(password.length() < 6){
						TextView text = (TextView) findViewById(R.id.register_password_warning);
						text.setText("Password should exceed at least 6 characters");
						text.setVisibility(View.VISIBLE);
						passwordsCorrect = false;
					}
				}
			}
		});
		
		
	}
	
	/**
	 * Each check shows its warning and sets its flag; the form is sent only when every flag holds.
	 */
	public void attemptRegistration(View v) {
		boolean cancel = true;
		EditText firstName = (EditText) findViewById(R.id.register_firstname);
		
		// Empty means empty after trimming, so a name of only spaces shows the warning.
		if (isEmpty(firstName)) {
			TextView text = (TextView) findViewById(R.id.register_first_name_warning);
			text.setVisibility(View.VISIBLE);
			cancel = false;
			firstNameCorrect = false;
		}else{
			TextView text = (TextView) findViewById(R.id.register_first_name_warning);
			text.setVisibility(View.GONE);
			cancel = true;
			firstNameCorrect = true;
		}
		
		EditText lastName = (EditText) findViewById(R.id.register_lastname);
		
		if (isEmpty(lastName)) {
			TextView text = (TextView) findViewById(R.id.register_last_name_warning);
			text.setVisibility(View.VISIBLE);
			cancel = false;
			lastNameCorrect = false;
		}else{
			TextView text = (TextView) findViewById(R.id.register_last_name_warning);
			text.setVisibility(View.GONE);
			cancel = true;
			lastNameCorrect = true;
		}
		
		EditText email = (EditText) findViewById(R.id.register_email);
		
		if (isEmpty(email)) {
			TextView text = (TextView) findViewById(R.id.register_email_warning);
			text.setVisibility(View.VISIBLE);
			cancel = false;
			emailCorrect = false;
		}else{
			TextView text = (TextView) findViewById(R.id.register_email_warning);
			text.setVisibility(View.GONE);
			cancel = true;
			emailCorrect = true;
		}
		
		EditText password = (EditText) findViewById(R.id.register_password);
		EditText repassword = (EditText) findViewById(R.id.register_re_password);
		
		// The password must be non-blank and equal, character for character, to the re-typed one;
		// spaces count here, unlike in the emptiness test.
		if (!isEmpty(password) && password.getText().toString().equals(repassword.getText().toString()))
		{
			TextView text = (TextView) findViewById(R.id.register_password_warning);
			text.setVisibility(View.GONE);
			cancel = true;
			passwordsCorrect = true;
		}else{
			TextView text = (TextView) findViewById(R.id.register_password_warning);
			text.setVisibility(View.VISIBLE);
			cancel = false;
			passwordsCorrect = false;
		}
		
		// This second email block decides emailCorrect. A non-blank value must also fully match
		// Patterns.EMAIL_ADDRESS, e.g. "name" with no @ shows "This is not a valid email address".
		// A valid address leaves the warning as the first email block set it, hidden.
		TextView wrongEmailAddress = (TextView)findViewById(R.id.register_email_warning);
		if(isEmpty(email)){
			wrongEmailAddress.setVisibility(View.VISIBLE);
			wrongEmailAddress.setText("Email cannot be empty.");
			cancel = false;
			emailCorrect = false;
		}else{
			if (isValidEmail(email.getText().toString()) && email.getText().toString().length() != 0 ) {
				cancel = true;
				emailCorrect = true;
			}else{
				cancel = false;
				emailCorrect = false;
				wrongEmailAddress.setVisibility(View.VISIBLE);
				wrongEmailAddress.setText("This is not a valid email address");
			}
		}
		
		
		//check for valid phone number
		cancel = true;
		EditText phoneNumber = (EditText) findViewById(R.id.register_phone);
		TextView wrongPhoneNumber = (TextView)findViewById(R.id.wrong_number_warning);
		// Length and first character are read from the trimmed text. Accepted forms are 9
		// characters starting with '0' or 10 starting with '9', e.g. "9841234567".
		switch(LengthOfEditText(phoneNumber)){
		// Blank or all-space input trims to length 0 and fails.
		case 0:
			cancel = false;
			phoneCorrect = false;
			wrongPhoneNumber.setVisibility(View.VISIBLE);
			wrongPhoneNumber.setText("Not a valid phone number");
			break;
		case 9:
			// charAt(0) cannot throw here because the trimmed text has exactly 9 characters.
			if(phoneNumber.getText().toString().trim().charAt(0) == '0'){
				cancel = true;
				phoneCorrect = true;
			}else{
				cancel = false;
				phoneCorrect = false;
				wrongPhoneNumber.setVisibility(View.VISIBLE);
				wrongPhoneNumber.setText("Not a valid phone number");
			}
			break;
		case 10:
			if(phoneNumber.getText().toString().trim().charAt(0) == '9'){
				cancel = true;
				phoneCorrect = true;
			}else{
				cancel = false;
				phoneCorrect = false;
				wrongPhoneNumber.setVisibility(View.VISIBLE);
				wrongPhoneNumber.setText("Not a valid phone number");
			}
			break;
		// Any other length fails, e.g. 8 or 11 characters.
		default :
			cancel = false;
			phoneCorrect = false;
			wrongPhoneNumber.setVisibility(View.VISIBLE);
			wrongPhoneNumber.setText("Not a valid phone number");
			break;
		}
		
		EditText passwordEditText = (EditText)findViewById(R.id.register_password);
		// EditText.length() counts the untrimmed text, so surrounding spaces count toward the 6,
		// e.g. "  abcd" passes.
		if(passwordEditText.length() < 6){
			cancel = false;
			passwordsCorrect = false;
			TextView text = (TextView)findViewById(R.id.register_password_warning);
			text.setText("Password should exceed at least 6 characters");
			text.setVisibility(View.VISIBLE);
		}
		
		// With no connection the method ends without a message and without sending anything.
		AppEssentials app = new AppEssentials();
		boolean internet = app.checkConnection(getApplicationContext());
		
		if ((internet == false)) {
			//no connection: nothing is sent
		} else {
			// Every flag here comes from this call's checks, not from the earlier focus checks,
			// because each block above overwrites its own flag.
			if (firstNameCorrect && lastNameCorrect && emailCorrect && phoneCorrect && passwordsCorrect) {
				//calls the asyncTask to register
				cancel = true;
				passwordsCorrect = true;
				lastNameCorrect = true;
				phoneCorrect = true;
				emailCorrect = true;
				firstNameCorrect = true;
				if(cancel == true){
					// The task reads the form fields itself when it runs rather than taking them
					// as arguments.
					new registerUserAsyncTask().execute();
					Log.i("the things sent include","here");
				}
			}
		}
	}
	
	/**
	 * Counts characters after trimming, e.g. " 984 " gives 3; used to select the phone-length
	 * case.
	 */
	public int LengthOfEditText(EditText e){
		return e.getText().toString().trim().length();
	}
	
	/**
	 * True when the text is empty or only whitespace.
	 */
	private boolean isEmpty(EditText etText) {
		if (etText.getText().toString().trim().length() == 0) {
			return true;
		}else{
			return false;
		}
	}
	
	//-----------------------------action bar menu--------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only enables the home button; no menu items are inflated, so home is the only item
		// onOptionsItemSelected handles.
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home opens or closes the slide holder; any other item returns false and is left to
			// default handling.
			case android.R.id.home:
				mSlideHolder.toggle();
				return true;
			default:
				return false;
		}
	}

	// the is valid email section
	public final static boolean isValidEmail(CharSequence target) {
		// Null gives false; otherwise the whole sequence must match the EMAIL_ADDRESS pattern, not
		// just part of it.
		if (target == null) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	//---------------------------------navigation click handlers----------------
		public void LiveShares(View v){
			Intent intent = new Intent(RegisterActivity.this,NepseStartingPlace.class);
			startActivity(intent);
		}
		
		public void TopPlayers(View v){
			Intent intent = new Intent(RegisterActivity.this,TurnOvers.class);
			startActivity(intent);
		}
		
		public void MarketSummary(View v){
			Intent intent = new Intent(RegisterActivity.this,MarketInformation.class);
			startActivity(intent);
		}
		
		public void StatusAndIndices(View v){
			Intent intent = new Intent(RegisterActivity.this,StatusAndIndices.class);
			startActivity(intent);
		}
		
		public void GoldFuelSilver(View v){
			Intent intent = new Intent(RegisterActivity.this,GoldSilverFuel.class);
			startActivity(intent);
		}
		
		public void ExchangeRates(View v){
			Intent intent = new Intent(RegisterActivity.this,ExchangeRates.class);
			startActivity(intent);
		}
		
		public void Login(View v){
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
		}
		
		public void Companies(View view){
			Intent intent = new Intent(this,ListedCompanies.class);
			startActivity(intent);
		}
		
		public void ShareCalculator(View view){
			Intent intent = new Intent(this,ShareCalculator.class);
			startActivity(intent);
		}
		
		public void showBrokersList(View view) {
			Intent intent = new Intent(this, BrokersList.class);
			startActivity(intent);
		}

		public void contactUs(View view) {
			Intent intent = new Intent(this, ContactUs.class);
			startActivity(intent);
		}
		
		public void FinancialNews(View v) {
			Intent intent = new Intent(this, NewsNepse.class);
			startActivity(intent);
		}
		
	/**
	 * onPreExecute shows the waiting dialog, doInBackground returns the reply body or "Fail", and
	 * onPostExecute closes the dialog and reacts to the text.
	 */
	private class registerUserAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses the activity saved in the constructor, since a dialog needs an activity window
			// rather than the application context.
			dialog = new Dialog(context, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			Log.i("register - doInBackground", "started");
			HttpClient Client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(AppEssentials.RegisterTheUserL());
			EditText firstNameEditText = (EditText)findViewById(R.id.register_firstname);
			EditText lastNameEditText = (EditText) findViewById(R.id.register_lastname);
			EditText emailEditText = (EditText) findViewById(R.id.register_email);
			EditText phoneEditText = (EditText) findViewById(R.id.register_phone);
			EditText passwordEditText = (EditText) findViewById(R.id.register_password);
			
			JSONObject data_to_be_sent = new JSONObject();
			
			try {
				// The name joins first and last name with one space; the phone is trimmed, while
				// email and password are sent as typed.
				data_to_be_sent.put("name", firstNameEditText.getText()
						+ " " + lastNameEditText.getText());
				data_to_be_sent.put("email", emailEditText.getText().toString());
				data_to_be_sent.put("phone", phoneEditText.getText().toString().trim());
				data_to_be_sent.put("password", passwordEditText.getText().toString());
				// The JSON text is encoded as UTF-8 and labelled application/json so the server
				// reads it as JSON.
				StringEntity se = new StringEntity(data_to_be_sent.toString(), "UTF-8");
				se.setContentType(new BasicHeader("Content-Type", "application/json"));
				httppost.setEntity(se);
				HttpResponse response = Client.execute(httppost);

				// Returns the whole reply body whatever the HTTP status; onPostExecute only
				// searches it for substrings.
				return EntityUtils.toString(response.getEntity());

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, after the body has been read on success or after an
				// exception.
				Client.getConnectionManager().shutdown();
			}
			// Reached only after one of the caught exceptions; onPostExecute shows the failure
			// toast for this value.
			return ("Fail");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("onPostExecute", result + "");
			dialog.cancel();
			// Order matters: a body containing "ok" counts as success even if it also contains
			// "already", and a body matching none of the three shows nothing.
			if(result.contains("ok")){
				dialog_email_check = new Dialog(context);
				// Not cancelable, so the button is the only way to close it and move on to
				// LoginActivity.
				dialog_email_check.setCancelable(false);
	    		dialog_email_check.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		dialog_email_check.setContentView(R.layout.register_email_dialog);
	    		Button btnOkayForEmail = (Button) dialog_email_check.findViewById(R.id.btn_okay_to_register);
	    		btnOkayForEmail.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				dialog_email_check.cancel();
	    				startActivity(intent);
	    			}
	    		});
	    		dialog_email_check.show();
			}else{
				if(result.contains("Fail")){
					Toast.makeText(getApplicationContext(), "Couldnot register you, sorry", Toast.LENGTH_SHORT).show();
				}else{
					if(result.contains("already")){
						Toast.makeText(getApplicationContext(), "User Already Exists", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

}
