/*
 * Lets a user request a password reset by email. resetPassword checks that the trimmed input is
 * non-empty and matches the platform email pattern, then hides the keyboard and starts
 * ResetPasswordTask. The task shows a blocking dialog and posts a JSON body holding the email to
 * the reset address from AppEssentials. Back on the main thread, it closes the dialog and shows
 * either the server's msg text or a generic error.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends SherlockActivity {

    EditText etEmail;
    /**
     * Created in onPreExecute and cancelled in onPostExecute, so the task relies on both running
     * in that order.
     */
    Dialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		
		etEmail = (EditText) findViewById(R.id.et_forgot_email);
		

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));
	}
	
	public void resetPassword(View v) {
		
		String email = etEmail.getText().toString();
		email = email.trim();
		// Input of only spaces trims to empty, so it gets the "enter your email" message rather
		// than the validity check.
		if(email.length()> 0)
		{
			if(isValidEmail(email))
			{
				InputMethodManager inputManager = (InputMethodManager)
		        		getSystemService(Context.INPUT_METHOD_SERVICE); 

		        	inputManager.hideSoftInputFromWindow(
		        		getCurrentFocus().getWindowToken(), 
		        		InputMethodManager.HIDE_NOT_ALWAYS);
					new ResetPasswordTask().execute();
			}else
			{
				Toast.makeText(getApplicationContext(), "Please enter a valid email address", Toast.LENGTH_SHORT).show();
			}
		}else
		{
			Toast.makeText(getApplicationContext(), "Please enter your email address", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Null is rejected; any other input must match the whole EMAIL_ADDRESS pattern, not just
	 * contain an address.
	 */
	public final static boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	public class ResetPasswordTask extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown before the request starts and stays up until onPostExecute
			// cancels it.
			dialog = new Dialog(ForgotPassword.this, R.style.CustomDialogTheme);
			
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(AppEssentials.resetPassword());
			JSONObject userInfo = new JSONObject();
			try {
				userInfo.put("email", etEmail.getText().toString());
				StringEntity se = new StringEntity(userInfo.toString(), "UTF-8");
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));
				post.setEntity(se);
				HttpResponse response = client.execute(post);
				String responseMessage = EntityUtils.toString(response.getEntity());
				// A reply that is not a JSON object throws JSONException here, and the method
				// falls through to return null.
				return new JSONObject(responseMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the successful return, so each request's
				// connections are released.
				client.getConnectionManager().shutdown();
			}
			// Reached only after a caught failure; onPostExecute treats null as an error.
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			dialog.cancel();
			if(result != null)
			{
				// The field is cleared only when the server sent back a parseable reply.
				etEmail.setText("");
				try {
					// If the reply has no "msg" key, the exception is only logged, and no toast
					// appears.
					String message = result.getString("msg");
					Toast.makeText(getApplicationContext(),
							"" + message , Toast.LENGTH_SHORT)
							.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(),
						"Sorry. but we encountered a problem", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
