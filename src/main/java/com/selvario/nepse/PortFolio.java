/*
 * Shows a user's share portfolio: it reads a JSON "details" string from the launching intent,
 * collects each holding's symbol, and posts the symbol list to a price service from a background
 * task. It then matches the returned prices against the holdings to build list rows and running
 * totals. The symbol list, holding array, price array and four totals accumulate across runs, so
 * MethodToClearItAllOff must run before PleaseRecreate whenever the data is reloaded, both on
 * refresh and when a child screen returns new details. Tapping a row opens a details screen, the
 * menus and slide-out buttons open other screens, and logout drops the stored password.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortFolio extends SherlockActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Side menu, opened and closed by the action bar home button and by Login.
	 */
	private SlideHolder mSlideHolder;
	private String rootPath = AppEssentials.ServerAddress();
	ListView portfolio;
	ListView lvOfProfile;
	PortfolioAdapter portfolioAdapter;
	/**
	 * Backing list of row objects handed to portfolioAdapter; rows are appended in onPostExecute
	 * and emptied through portfolioAdapter.clear().
	 */
	ArrayList<JSONObject> portFolioArrayList;
	Intent intentPointingDetails;
	String nameString, emailString, passwordString, phoneString, ltpMessenger;
	String registrationDate,expiryDate,subscriptionDate;
	/**
	 * Symbols of the held shares, filled by PleaseRecreate and sent by the background task; it is
	 * final, so it is emptied in place rather than replaced, and a symbol held twice appears
	 * twice.
	 */
	final List<String>symbolList=new ArrayList<String>();
	final List<String>ValueList=new ArrayList<String>();
	/**
	 * valuesPulledInThisObject receives each price row in onPostExecute; details is the user JSON
	 * currently shown, replaced by onActivityResult.
	 */
	JSONObject valuesPulledInThisObject=new JSONObject(),details,tempObject,insertingObject;
	/**
	 * Holdings that have a symbol, kept as the same objects stored in details with buyingPrice
	 * added, so every original field such as trNo or broker is still present.
	 */
	JSONArray portfolioContainer = new JSONArray();
	/**
	 * Price rows from the server whose "stock" value has been rewritten to the combined "symbol :
	 * last : live" form.
	 */
	JSONArray shares,arrayOfNamesAndValues=new JSONArray();
	/**
	 * Running totals that only grow as rows are matched; MethodToClearItAllOff is the only place
	 * that sets them back to 0.
	 */
	double totalInvestment=0,profitLosss=0,overallGainDouble=0,totalWorth=0;
	/**
	 * Both request codes are 0, so the REQUEST_CODE test in onActivityResult also matches results
	 * from the details screen started with REQUEST_CODE_FOR_SELL_SHARES.
	 */
	private static final int REQUEST_CODE_FOR_SELL_SHARES=0,REQUEST_CODE=0;
	TextView tvTotalInvestment,tvProfitLoss,tvOveralGain,tvTotalWorth;
	/**
	 * Waiting dialog, created in onPreExecute and cancelled in onPostExecute.
	 */
	Dialog dialog=null;
	Context context = this;
	Bundle bundle;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.port_folio);
		bundle=getIntent().getExtras();
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));
		portFolioArrayList=new ArrayList<JSONObject>();
		portfolio=(ListView) findViewById(R.id.listview_portfolio);
		tvTotalInvestment=(TextView) findViewById(R.id.tvTotalInvestment);
		tvProfitLoss=(TextView) findViewById(R.id.tvTodaysProfit);
		tvOveralGain=(TextView) findViewById(R.id.tvOverallProfit);
		tvTotalWorth=(TextView) findViewById(R.id.tvTotalWorth);
		lvOfProfile=(ListView) findViewById(R.id.listview_portfolio);
		intentPointingDetails=new Intent(this,PortfolioDetailsOfSelection.class);
		lvOfProfile.setOnItemClickListener(this);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		lvOfProfile.requestFocus();
		LinearLayout llNepseSelected=(LinearLayout) findViewById(R.id.ll_my_portfolio);
		llNepseSelected.setBackgroundColor(Color.argb(255, 151,27,30));
		// The adapter is created once here and attached to the list view on each PleaseRecreate
		// call.
		portfolioAdapter =   new PortfolioAdapter(this,R.layout.rows_of_portfolio,portFolioArrayList);
		try 
		{
			// The "details" extra is a JSON object string with name, email, phone, optional
			// subscription dates and an optional "portfolio" array.
			details=new JSONObject(String.valueOf(bundle.getString("details")));
		} catch (JSONException e1) 
		{
			e1.printStackTrace();
		}
		Log.d("NEPSE: The actual bundle", details.toString());
		// Fills the user fields and, when there is a portfolio, starts the price request.
		PleaseRecreate(details);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean managed=false;
		// Before Eclair (API 5) the framework does not route the back key to onBackPressed, so a
		// first, non-repeated back press is forwarded by hand; on newer versions super handles it.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			managed=true;
			onBackPressed();
		}	
		else
			managed=super.onKeyDown(keyCode, event);
		return managed;
	}
	@Override
	public void onBackPressed()
	{
		Log.d("CDA", "onBackPressed Called");
	    // Back always leads to StartingPlace and closes this screen instead of returning to
	    // whatever screen was below it.
	    startActivity(new Intent(this,StartingPlace.class));
	    finish();
	}
	public void RefreshItPlease(View v)
	{
		// Refreshing only happens with a connection; the totals and lists are cleared first
		// because each price fetch adds to them, and the current details are reused, so only the
		// prices are fetched again.
		if(new AppEssentials().checkConnection(context))
		{
			MethodToClearItAllOff();
			PleaseRecreate(details);
		}
		else
			Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Position 0 is a blank entry so that positions 1 to 6 map to the actions; choosing position 0
	 * does nothing.
	 */
	String[] actions = new String[]{" ","Add Share", "My Account", "Change Password","Purchase History","Selling History","Logout"}; 
	
	/**
	 * Switches the action bar to list navigation with the actions array and routes each selected
	 * position to a screen or action.
	 */
	private void showMeTheDropdownList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), R.layout.sherlock_spinner_dropdown_item, actions);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		 ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
	            @Override
	            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
	                if(itemPosition==0)
	                {
	                    //nothing will go here
	                }
	                else if(itemPosition==1)
	                {
	                    // The view argument only satisfies AddToPortFolio's signature; that method
	                    // does not read it.
	                    AddToPortFolio(tvProfitLoss);
	                }
	                else if(itemPosition==2)
	                {
	                    Intent intent=new Intent(PortFolio.this,MyAccount.class);
	                    intent.putExtra("name", nameString);
	                    intent.putExtra("email", emailString);
	                    intent.putExtra("phone", phoneString);
	                    startActivity(intent);
	                }
	                else if(itemPosition==3)
	                {
	                    Intent intent=new Intent(PortFolio.this,ChangePassword.class);
	                    intent.putExtra("email", emailString);
	                    startActivity(intent);
	                }
	                else if(itemPosition==4)
	                {
	                    Intent intent = new Intent(PortFolio.this, PurchaseHistory.class);
	                    intent.putExtra("email", emailString);
	                    intent.putExtra("password", passwordString);
	                    startActivity(intent);
	                }
	                else if(itemPosition==5)
	                {
	                    Intent intent = new Intent(PortFolio.this, SellingHistory.class);
	                    intent.putExtra("email", emailString);
	                    intent.putExtra("password", passwordString);
	                    startActivity(intent);
	                }
	                else if (itemPosition==6)
	                {
	                    Toast.makeText(getApplicationContext(), "logged out", Toast.LENGTH_SHORT).show();
	                    LogOut(lvOfProfile);
	                }
	                    // Returning false reports the selection as not handled to the action bar.
	                    return false;
	            }
	        };
	        getSupportActionBar().setListNavigationCallbacks(adapter, navigationListener);  
	        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

	}
	/**Extracts the user data passed in the intent and requests live prices for the portfolio symbols**/
	private void PleaseRecreate(JSONObject details)
	{
		// Reattaching the adapter on every call makes the list show portFolioArrayList again after
		// a reload.
		portfolio.setAdapter(portfolioAdapter);
		try
		{
		// The password comes from the launch extras, not from details, so it stays the same across
		// reloads from onActivityResult.
		passwordString=bundle.getString("password");
			// A missing name, email or phone throws here and ends the method, so no price request
			// is made.
			nameString=details.getString("name");
			emailString=details.getString("email");
			phoneString=details.getString("phone");
			// Missing dates become empty strings, so MyAccount always receives a non-null value
			// for them.
			if(details.has("registration_date"))
				registrationDate=details.getString("registration_date");
			else
				registrationDate="";
			if(details.has("subscription_expiry_date"))
				expiryDate=details.getString("subscription_expiry_date");
			else
				expiryDate="";
			if(details.has("subscription_start_date"))
				subscriptionDate=details.getString("subscription_start_date");
			else
				subscriptionDate="";
			String tempShares="";
			if(details.has("portfolio"))
			{
				shares=details.getJSONArray("portfolio");
				JSONObject json=new JSONObject();
				for (int postion = 0; postion < shares.length(); postion++) 
					{
						tempObject = shares.getJSONObject(postion);
						if(tempObject.has("symbol"))
						{
							// This is the same stored object as tempObject, so the puts change the
							// holding inside details and add buyingPrice as a copy of price.
							JSONObject tempJSONObject=shares.getJSONObject(postion);
							tempShares=""+tempObject.getString("symbol");
							tempJSONObject.put("symbol",tempShares);
							// A holding that has a symbol but no price, qty or _id throws here,
							// which skips the holdings after it and the price request.
							tempJSONObject.put("buyingPrice", tempObject.get("price"));
							tempJSONObject.put("qty", tempObject.get("qty"));
							tempJSONObject.put("_id", tempObject.get("_id"));
							portfolioContainer.put(tempJSONObject);
							symbolList.add(tempShares);
						}
					}
				Log.d("NEPSE symbols to get LTP",symbolList.toString());
				// The request is only made when details has a "portfolio" key; without one the
				// list and totals stay empty.
				new GetJSONValuesOfAsyncTask().execute();
			}
		}
		catch(JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		catch(NullPointerException nPException )
		{
			nPException.printStackTrace();
		}
	}
	public void AddToPortFolio(View v)
	{
		Intent intent = new Intent(this, AddToPortfolio.class);
		intent.putExtra("password", passwordString);
		intent.putExtra("email", emailString);
		// AddToPortfolio is expected to return the updated user JSON under "returnedValues", which
		// onActivityResult reloads.
		startActivityForResult(intent, REQUEST_CODE);
	}
	/**Fetches the latest trade prices for the portfolio symbols and fills the ListView with them**/
	public class GetJSONValuesOfAsyncTask extends AsyncTask<Void, Void, JSONObject>
	{
	  
	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();
	        // The dialog is kept in the outer field so that onPostExecute can cancel it.
	        dialog=new Dialog(context,R.style.CustomDialogTheme);
	        dialog.setContentView(R.layout.waiting_ball_of_death);
	        dialog.show();
	    }
		@Override
		protected JSONObject doInBackground(Void... arg0) 
		{
			JSONObject dataReturnedAtTheEnd = new JSONObject();
			HttpClient client = new DefaultHttpClient();
			// The endpoint address comes from AppEssentials.SendSymbolAndGetLTP().
			HttpPost post = new HttpPost(AppEssentials.SendSymbolAndGetLTP());
			JSONObject listOfSymbols=new JSONObject();
			try
			{
				JSONArray symbolArray=new JSONArray();
				for(int index=0;index<symbolList.size();index++)
				{
					symbolArray.put(symbolList.get(index));
				}
				// "stocks" holds the array as a string, not a nested array: symbols A and B are
				// sent as {"stocks":"[\"A\",\"B\"]"}.
				listOfSymbols.put("stocks",symbolArray.toString());
				StringEntity se = new StringEntity(listOfSymbols.toString());
				se.setContentType(new BasicHeader("Content-Type","application/json"));
				post.setEntity(se);
				HttpResponse response = client.execute(post);
				String responseMessage = EntityUtils.toString(response.getEntity());
				// The status line text, for example "HTTP/1.1 200 OK", is what onPostExecute
				// searches for "OK".
				dataReturnedAtTheEnd.put("status", response.getStatusLine().toString());
				Log.i("responseMessage",responseMessage);
				dataReturnedAtTheEnd.put("data", responseMessage);
				// The finally block still shuts the connection manager down after this return.
				return dataReturnedAtTheEnd;
			}  
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}
			// Reached only after a caught exception: status becomes "failed" and there is no
			// "data" key, so onPostExecute's read of "data" throws, nothing is drawn and the
			// dialog is still cancelled.
			try 
			{
				dataReturnedAtTheEnd.put("status", "failed");
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return dataReturnedAtTheEnd;
		}

		@Override
		protected void onPostExecute(JSONObject result) 
		{
			if(result!=null)
			{
					try
					{
					// Reads the user fields again inside their own try, so a missing key here does
					// not stop the price handling below.
					nameString=details.getString("name");
					emailString=details.getString("email");
					phoneString=details.getString("phone");
					if(details.has("portfolio"))
					{
						
						JSONArray portfolioDetails=details.getJSONArray("portfolio");
						
						for (int postion = 0; postion < portfolioDetails.length(); postion++) 
							{
							JSONObject portfolioRow;
							portfolioRow = portfolioDetails.getJSONObject(postion);
							}
					}
					}
					catch(JSONException jsonException)
					{
						jsonException.printStackTrace();
					}
					catch(NullPointerException nPException )
					{
						nPException.printStackTrace();
					}
				try
				{
					// Both keys are read before the status test, so a failed result jumps to the
					// catch at once.
					String status = result.getString("status");
					String response = result.getString("data");
					if (status.contains("OK"))
					{
						JSONArray mainArray = new JSONArray(response);
						JSONObject json = new JSONObject();
						
						for (int index = 0; index < mainArray.length(); index++)
						{
							// valuesPulledInThisObject and tempObject point to the same response
							// row, so the put below rewrites that row's "stock" value.
							valuesPulledInThisObject=mainArray.getJSONObject(index);
							JSONObject tempObject=mainArray.getJSONObject(index);
							
							String bankName=tempObject.getString("stock");
							String ltpValue=tempObject.getString("last_trade_price");
							String liveValue; 
							// Without a live price the last price is used twice, which makes
							// today's gain for that share 0.
							if(tempObject.has("live_trade_price"))
								liveValue=tempObject.getString("live_trade_price");
							else
								liveValue=tempObject.getString("last_trade_price");
							// stored as "symbol : last trade price : live price"
							valuesPulledInThisObject.put("stock",(bankName+" : "+ltpValue+" : "+liveValue));
							arrayOfNamesAndValues.put(valuesPulledInThisObject);
						}
						JSONObject temproraryJSONObject=new JSONObject();
						JSONObject volatileJSONObject=new JSONObject();
						// Each holding is checked against every price row, comparing symbols
						// without regard to case; a holding with no price row adds no list row and
						// nothing to the totals.
						for(int indexy=0;indexy<portfolioContainer.length();indexy++)
						{
							
							temproraryJSONObject=portfolioContainer.getJSONObject(indexy);
							String nameOfBankInPortfolio=temproraryJSONObject.getString("symbol");
							JSONObject sendingJSON=new JSONObject();
							for(int indexing=0;indexing<arrayOfNamesAndValues.length();indexing++)
							{
								 volatileJSONObject=arrayOfNamesAndValues.getJSONObject(indexing);
								 // Splitting on " : " gives [symbol, last price, live price],
								 // matching the order used when the string was built.
								 String[] nameOfBankFromAPI=volatileJSONObject.getString("stock").split(" : ");
								 if(nameOfBankInPortfolio.equalsIgnoreCase(nameOfBankFromAPI[0]))
								 {
										 sendingJSON=new JSONObject();
										 sendingJSON.put("symbol", nameOfBankFromAPI[0].toString());
										 double qtyOfShares=Double.parseDouble(temproraryJSONObject.getString("qty"));
										 double valueToday=Double.parseDouble(nameOfBankFromAPI[2]);
										 double yesterdayValue=Double.parseDouble(nameOfBankFromAPI[1]);
										 double buyingPrice=Double.parseDouble(temproraryJSONObject.getString("buyingPrice"));
										 
										 // With qty 10, last 500, live 510 and buying price 480:
										 // today's gain is round((510-500)*10)=100 and overall
										 // gain is round((510-480)*10)=300.
										 int todayGain=(int) Math.round((valueToday-yesterdayValue)*qtyOfShares);
										 int overallGain=(int) Math.round((valueToday-buyingPrice)*qtyOfShares);


										 // Totals add the rounded per-row values; in the example
										 // above worth grows by round(10*510)=5100, while
										 // investment below grows by the unrounded 480*10=4800.
										 profitLosss=profitLosss+(todayGain);
										 overallGainDouble=overallGainDouble+(overallGain);
										 double valueOfThatShare=qtyOfShares*valueToday;
										 totalWorth=totalWorth+Math.round(valueOfThatShare);
										 
										 // ltpValue carries the last trade price and price carries
										 // the live price shown for the row.
										 sendingJSON.put("ltpValue", nameOfBankFromAPI[1].toString());
										 sendingJSON.put("price", nameOfBankFromAPI[2].toString());
										 sendingJSON.put("todaysGain", String.valueOf(todayGain)); 
										 sendingJSON.put("overallGain", String.valueOf(overallGain));
										
										 sendingJSON.put("buyingPrice", temproraryJSONObject.getString("buyingPrice"));
										 
										 // These keys come from the original holding; if any is
										 // missing the JSONException ends the whole matching loop,
										 // so the rows after it and finallyFillAllValues are
										 // skipped.
										 sendingJSON.put("transNo", temproraryJSONObject.getString("trNo"));
										 sendingJSON.put("broker", temproraryJSONObject.getString("broker"));
										 sendingJSON.put("date", temproraryJSONObject.getString("date"));
										 sendingJSON.put("typeOfShare", temproraryJSONObject.getString("type"));
										 sendingJSON.put("typeOfInvestment", temproraryJSONObject.getString("investmentType"));
										 sendingJSON.put("noteWhenBought", temproraryJSONObject.getString("note"));
										 totalInvestment=totalInvestment+(buyingPrice*qtyOfShares);
										 sendingJSON.put("qty", temproraryJSONObject.getString("qty"));
										 sendingJSON.put("_id", temproraryJSONObject.getString("_id"));
										 
										 // The adapter is told about each new row as soon as it is
										 // added.
										 portFolioArrayList.add(sendingJSON);
										 portfolioAdapter.notifyDataSetChanged();
								 }
								
							}
							
						}
						// Totals are written only after every holding has been matched.
						finallyFillAllValues();
					}

				}
					catch(JSONException jsonException)
					{
							jsonException.printStackTrace();
					}
				// The dialog is cancelled whether the response was parsed or a JSONException was
				// caught.
				dialog.cancel();
			}
			else
			{
				// Shown only when the result object is null.
				Toast.makeText(getApplicationContext(), "Internet connection was lost.",Toast.LENGTH_SHORT).show();
			}
	  }
   }
	/**This method fills all the information in ListView**/
	private void MethodToFillItAllFinally() 
	{
		// Builds rows straight from the stored holdings with no prices, copying the holding's
		// fields into a fresh object for each row.
		try
		{
			nameString=details.getString("name");
			emailString=details.getString("email");
			phoneString=details.getString("phone");
			// These strings are declared outside the loop, so a holding without a key keeps the
			// value from the previous holding.
			String tempShares="",tempPrice="",tempType="",tempInvestorType="",tempName="",tempNisNo="",tempNote="",tempBroker="";
			
			if(details.has("portfolio"))
			{
				shares=details.getJSONArray("portfolio");
				
				for (int postion = 0; postion < shares.length(); postion++) 
					{
						tempObject = shares.getJSONObject(postion);
						if(tempObject.has("shares"))
						{tempShares=""+tempObject.getString("shares");}
						insertingObject=new JSONObject();
						
						// The same puts are repeated once for each key in the holding; the row
						// ends up holding the last values set.
						for(int index=0;index<tempObject.length();index++)
						{
							if(tempObject.has("shares"))
							{tempShares=""+tempObject.getString("shares");}
							if(tempObject.has("price"))
							{tempPrice=""+tempObject.getString("price");}
							if(tempObject.has("type"))
							{tempType=""+tempObject.getString("type");}
							// investmentType is taken only when the holding also has a date.
							if(tempObject.has("date")&&tempObject.has("investmentType"))
							{tempInvestorType=""+tempObject.getString("investmentType");}
							if(tempObject.has("note"))
							{tempNote=""+tempObject.getString("note");}
							if(tempObject.has("broker"))
							{tempBroker=""+tempObject.getString("broker");}
							if(tempObject.has("trNo"))
							{tempNisNo=""+tempObject.getString("trNo");}
							if(tempObject.has("name"))
							{tempName=""+tempObject.getString("name");}
							
							insertingObject.put("shares",tempShares);
							insertingObject.put("price",tempPrice);
							insertingObject.put("type", tempType);
							insertingObject.put("investmentType", tempInvestorType);
							insertingObject.put("name", tempName);
							insertingObject.put("trNo", tempNisNo);
							insertingObject.put("broker", tempBroker);
							insertingObject.put("broker", tempBroker);
						}
						// Every row gets its date from the first entry of ValueList.
						insertingObject.put("date",ValueList.get(0));
						portFolioArrayList.add(insertingObject);
						symbolList.add(tempShares);
					}
			}
			// A new adapter over the same list replaces the one made in onCreate.
			portfolioAdapter =   new PortfolioAdapter(this,R.layout.rows_of_portfolio,portFolioArrayList);
			portfolio.setAdapter(portfolioAdapter);
			portfolioAdapter.notifyDataSetChanged();
		}
		catch(JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
		catch(NullPointerException nPException )
		{
			nPException.printStackTrace();
		}
	}
	
	public void finallyFillAllValues()
	{
		// The doubles print with a decimal part, so 100 shows as "100.0".
		tvTotalInvestment.setText(totalInvestment+"");
		tvProfitLoss.setText(profitLosss+"");
		tvOveralGain.setText(overallGainDouble+"");
		tvTotalWorth.setText(totalWorth+"");
		// A loss is shown in red with a down triangle and a gain in dark green with an up
		// triangle, so 100 becomes "100.0▲"; a total of exactly 0 gets no arrow and no new colour.
		if(profitLosss<0)
		{
			tvProfitLoss.setTextColor(Color.RED);
			tvProfitLoss.append("\u25BC");
		}
		else if(profitLosss>0)
		{
			tvProfitLoss.setTextColor(Color.argb(255, 0,130,0));
			tvProfitLoss.append("\u25B2");
		}
		if(overallGainDouble<0)
		{
			tvOveralGain.setTextColor(Color.RED);
			tvOveralGain.append("\u25BC");
		}
		else if(overallGainDouble>0)
		{
			tvOveralGain.setTextColor(Color.argb(255, 0,130,0));
			tvOveralGain.append("\u25B2");
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
		// The whole row JSON is passed as a string; if _id or symbol is missing, the matching
		// extra is an empty string.
		String details=portfolioAdapter.getItem(arg2).toString();
		String uniqueId = "",representingCode = "";
		try
		{
			uniqueId=portfolioAdapter.getItem(arg2).getString("_id").toString();
			representingCode = portfolioAdapter.getItem(arg2).getString("symbol");
		}
		catch(JSONException jsonException)
		{
			jsonException.printStackTrace();
		}
				intentPointingDetails.putExtra("fromPortFolio", details);
				intentPointingDetails.putExtra("uniqueId", uniqueId);
				intentPointingDetails.putExtra("password", passwordString);
				intentPointingDetails.putExtra("email", emailString);
				intentPointingDetails.putExtra("code",representingCode);
				// The details screen's result comes back through onActivityResult, where it is
				// checked for "returnedValuesFromSelling".
				startActivityForResult(intentPointingDetails, REQUEST_CODE_FOR_SELL_SHARES);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{  
		// Enabling the home button lets the app icon open and close the side menu in
		// onOptionsItemSelected.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportMenuInflater().inflate(R.menu.porfolio_header, menu);
 	   return super.onCreateOptionsMenu(menu);  
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every item except the default case counts as handled; the position of default inside the
		// switch does not change which case runs.
		boolean handledIt=true;
		switch (item.getItemId()) 
	    {  
	        case android.R.id.home: 
	        	mSlideHolder.toggle();
	            break;  
	        case R.id.refresh:
	        	Toast.makeText(getApplicationContext(), "Refreshing", Toast.LENGTH_SHORT).show();
	        	RefreshItPlease(lvOfProfile);
	        	break;
	        case R.id.addToPortFolio:
	        	AddToPortFolio(tvProfitLoss);
	        	break;
	        case R.id.mYAccount:
	        {
	        	Intent intent=new Intent(this,MyAccount.class);
	        	intent.putExtra("name", nameString);
	        	intent.putExtra("email", emailString);
	        	intent.putExtra("phone", phoneString);
	        	// Unlike the dropdown list, the menu also passes the registration and subscription
	        	// dates to MyAccount.
	        	intent.putExtra("regDate", registrationDate);
	        	intent.putExtra("expDate", expiryDate);
	        	intent.putExtra("subsDate", subscriptionDate);
	        	startActivity(intent);
	        }
	        break;
	        case R.id.changePassword:
	        	{
	        	Intent intent=new Intent(this,ChangePassword.class);
	        	intent.putExtra("email", emailString);
	        	startActivity(intent);
	        }
	        break;
	        default:
	        	handledIt=false;
	        	break;
	        case R.id.purchase_history:
	        {
	        	Intent intent = new Intent(this, PurchaseHistory.class);
	        	intent.putExtra("email", emailString);
	    		intent.putExtra("password", passwordString);
	        	startActivity(intent);
	        }
	        break;
	        case R.id.sellingHistory:
	        {
	        	Intent intent = new Intent(this, SellingHistory.class);
	        	intent.putExtra("email", emailString);
	    		intent.putExtra("password", passwordString);
	        	startActivity(intent);
	        }	
	        break;
	        case R.id.logOut:
	        	Toast.makeText(getApplicationContext(), "Logged out", Toast.LENGTH_SHORT).show();
	        	// Logging out clears the saved password and returns to StartingPlace.
	        	LogOut(portfolio);
	        	break;
	    }  
	    return handledIt;  
	}
	
	/**
	 * This and the following handlers take a View, as layout click handlers do, and open a market
	 * screen while this one stays on the back stack.
	 */
	public void LiveShares(View v)
	{
		startActivity(new Intent(this,NepseStartingPlace.class));
	}
	
	public void TopPlayers(View v)
	{
		startActivity(new Intent(this,TurnOvers.class));
	}
	
	public void MarketSummary(View v)
	{
		startActivity(new Intent(this,MarketInformation.class));
	}
	
	public void StatusAndIndices(View v)
	{
		startActivity(new Intent(this,StatusAndIndices.class));
	}
	
	public void GoldFuelSilver(View v)
	{
		startActivity(new Intent(this,GoldSilverFuel.class));
	}
	
	public void ExchangeRates(View v)
	{
		startActivity(new Intent(this,ExchangeRates.class));
	}
	
	public void FinancialNews(View v)
	{
		startActivity(new Intent(this,NewsNepse.class));
	}
	
	public void Login(View v)
	{
		// Opens or closes the side menu instead of starting a screen.
		mSlideHolder.toggle();
	}
	
	public void Companies(View view)
	{
		startActivity(new Intent(this,ListedCompanies.class));
	}
	public void ShareCalculator(View view)
	{
		startActivity(new Intent(this,ShareCalculator.class));
	}
	public void showBrokersList(View view)
	{
		startActivity(new Intent(this,BrokersList.class));
	}
	public void contactUs(View view)
	{
		startActivity(new Intent(this,ContactUs.class));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// reload the portfolio when a child activity returns updated details
		if(resultCode == RESULT_OK && requestCode==REQUEST_CODE && data.hasExtra("returnedValues"))
		{
			try 
			{
				details=new JSONObject(data.getExtras().getString("returnedValues"));
				MethodToClearItAllOff();
				
				PleaseRecreate(details);
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// Selling results arrive with the same request code and differ only in the extra key; a
		// result that is not RESULT_OK or has neither key leaves the screen as it is.
		if(resultCode == RESULT_OK && requestCode==REQUEST_CODE && data.hasExtra("returnedValuesFromSelling"))
		{
			try 
			{
				details=new JSONObject(data.getExtras().getString("returnedValuesFromSelling"));
				MethodToClearItAllOff();
				PleaseRecreate(details);
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Empties the rows, symbols and price data, sets the totals to 0 and blanks their labels, so
	 * the next PleaseRecreate starts from nothing instead of adding to old values.
	 */
	public void MethodToClearItAllOff()
	{
		portfolioAdapter.clear();
		symbolList.clear();
		valuesPulledInThisObject=new JSONObject();
		// These arrays are replaced rather than cleared, so new holdings and prices never mix with
		// those from the previous fetch.
		portfolioContainer = new JSONArray();
		arrayOfNamesAndValues=new JSONArray();
		totalInvestment=0;
		profitLosss=0;
		overallGainDouble=0;
		totalWorth=0;
		tvTotalInvestment.setText(" ");
		tvProfitLoss.setText(" ");
		tvOveralGain.setText(" ");
		tvTotalWorth.setText(" ");
	}
	public void LogOut(View v)
	{
		// Removes the saved password and turns off the "save" flag in the "unPwd" preferences;
		// commit writes them at once, before moving to StartingPlace and closing this screen.
		SharedPreferences unPwd = getApplicationContext().getSharedPreferences
				("unPwd",Context.MODE_PRIVATE);
		SharedPreferences.Editor unPwdEditor = unPwd.edit();
		
		unPwdEditor.remove("pwd");
		unPwdEditor.putBoolean("save", false);
		unPwdEditor.commit();
		Intent intent=new Intent(PortFolio.this,StartingPlace.class);
		startActivity(intent);
		finish();
	}
}
