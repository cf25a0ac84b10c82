/*
 * Builds the URLs the app calls and holds small helpers for network state, external storage state,
 * drawable conversion and price charts. Market and news endpoints start from ServerAddress, which
 * reads the nepse.market property; account endpoints start from accountServer, which reads
 * nepse.account; each falls back to a built-in default. The static URL fields are computed once
 * when the class loads, while the endpoint methods read the property again on every call.
 * linkForGraph collects samples of a price history into instance fields and turns them into a
 * line-chart request whose series ReverseTheString puts in reverse order.
 */
package com.selvario.nepse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEssentials {

	/**
	 * Overwritten by every ServerAddress call, so it holds the address most recently returned.
	 */
	static String servAddr;
	static String imgURL;
	ConnectivityManager conMgr;
	/**
	 * Fixed when the class loads, so a later change to nepse.market does not reach it; the ad URLs
	 * below behave the same way.
	 */
	public static String newsURL= ServerAddress() + "/stock_app/get_news_updates";
		
	public static String ServerAddress()
	{
		servAddr = System.getProperty("nepse.market", "http://203.0.113.10:3000");
		return servAddr;
	}
		
	public static String GetImageURL()
	{
		imgURL = ServerAddress() + "/stock_app/nepse_graph";
		return imgURL;
	}
	
    /**
     * Returns true only when there is an active network and it reports connected; no active
     * network gives false.
     */
    public Boolean checkConnection(Context myContext) 
    {	     
        conMgr = (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) 
            return true;        
        else 
            return false;       
    }
    
    JSONObject price;
    JSONObject historyEntry;
    /**
     * The leading ":|" and ":" are prefixes that linkForGraph removes with substring(2) and
     * substring(1), along with the trailing comma.
     */
    String joinedDates=":|", joinedPrices=":", datesForGraph, pricesForGraph;
    
    /**
     * Gets one marker spec per sampled point, and indexOfGraph numbers the points from zero; both
     * keep counting across calls on the same object.
     */
    String forDotsOfGraph= "";
    int indexOfGraph = 0;
    /**
     * The minimum starts at 50000 and the maximum at 0 so the first parsed price replaces both.
     * These fields, joinedDates, joinedPrices and forDotsOfGraph keep their values between calls on the same
     * object.
     */
    double lowestShare = 50000, highestShare = 0;
    static ArrayList<JSONObject> news;
    
	/**
	 * Samples history at indexes 0, 10, 20 and so on, and each sampled entry needs "price" and
	 * "date" strings or a JSONException is thrown. history must hold at least one entry, because
	 * the date and price strings are set only inside the loop.
	 */
	public String linkForGraph(ArrayList<JSONObject> history) throws JSONException
	{		
		for (int i=0; i<history.size(); i+=10)
		{
			historyEntry= history.get(i);			
			// k steps by 10 up to the entry's key count. An entry with 1 to 10 keys is added once,
			// and one with 11 to 20 keys is added twice with the same values.
			for (int k=0; k<historyEntry.length(); k+=10)
			{				
				String tempStr= historyEntry.getString("price");
				double sharePrice;			
				if(tempStr.contains(","))
					tempStr.replace(',', ' ');
				
				// Keeps only digits and dots before parsing, so "1,234.50" parses as 1234.5. A
				// price with no digits leaves an empty string, which makes parseDouble throw
				// NumberFormatException.
				sharePrice= Double.parseDouble(tempStr.replaceAll("[^0-9.]",""));
				
				if (sharePrice<lowestShare)
					lowestShare= sharePrice;
				
				if (sharePrice>highestShare)
					highestShare= sharePrice;
			
				joinedDates= joinedDates+historyEntry.getString("date")+",";
				joinedPrices= joinedPrices+historyEntry.getString("price")+",";				
				forDotsOfGraph = forDotsOfGraph + "d,4d89f9,0,"+ indexOfGraph+ ",12,0|";				
				indexOfGraph++;
			}				
			// Drops the prefix and the trailing comma, for example ":|d1,d2," becomes "d1,d2".
			// Only the value after the last outer pass is used.
			datesForGraph= joinedDates.substring(2, joinedDates.length()-1);
			pricesForGraph= joinedPrices.substring(1, joinedPrices.length()-1);
		}					
		// Pads the axis range by 20 on each side, so prices from 300 to 450 give an axis from 280
		// to 470.
		lowestShare= lowestShare - 20;
		highestShare= highestShare+ 20;
		
		// The prices and dates are reversed so they are plotted in the opposite order from
		// history, and the dates are joined with "|" as x-axis labels. The final "|" of the marker
		// list is cut off.
		return System.getProperty("nepse.chart", "http://chart.apis.google.com") + "/chart?cht=lc" + "&chs=400x300" + "&chd=t:" + ReverseTheString(pricesForGraph, ",", ",") +										
			"&chxr=1," + Math.round(lowestShare) + "," + Math.round(highestShare) +						
			"&chds=" + Math.round(lowestShare) + "," + Math.round(highestShare) +					
			"&chco=4d89f9" + "&chxt=x,y" + "&chxl=0:|" + ReverseTheString(datesForGraph, ",", "|") +					
			"|" + "&chls=3,1,0" +					
			"&chm=" + forDotsOfGraph.substring(0, forDotsOfGraph.length()-1) +					
			"&chg=0,6.67,5,5";
	}
	
	public static String [] imageNames= {"splash","login","calculator"};

	public static List<AdImageStuffs> 	list; 
	public static final String AD_SPLASH=ServerAddress() + "/stock_app/get_ads/splash/";
	public static final String AD_LOGIN=ServerAddress() + "/stock_app/get_ads/login/";
	public static final String AD_CALCULATOR=ServerAddress() + "/stock_app/get_ads/calculator/";
	public static final String AD_UPDATES=ServerAddress() + "/stock_app/get_ads/live/";

	
	/**
	 * The account server's address (scheme, host, port), read from the nepse.account setting.
	 */
	static String accountServer()
	{
		// Used by the account endpoints below; SendSymbolAndGetLTP uses the market server instead.
		return System.getProperty("nepse.account", "https://203.0.113.10:8000");
	}

	public static String RegisterTheUserL()
	{
		return accountServer() + "/stock_app/user_add/";
	}
	
	public static String AddToPortFolio()
	{
		return accountServer() + "/stock_app/add_to_portfolio/";
	}
	
	public static String LogTheUserIn()
	{
		return accountServer() + "/stock_app/user_login/";
	}
	
	public static String SendSymbolAndGetLTP()
	{
		return ServerAddress() + "/stock_app/get_ltp/";
	}
	
	public static String SellMyShares()
	{
		return accountServer() + "/stock_app/edit_portfolio/";
	}
	
	public static String DeleteFromPortfolio()
	{
		return accountServer() + "/stock_app/delete_from_portfolio/"; 
	}
	
	public static String changeThePassword()
	{
		return accountServer() + "/stock_app/change_password/"; 
	}

	public static String sellingHistory()
	{
		return accountServer() + "/stock_app/selling_history/"; 
	}
	
	public static String purchaseHistory()
	{
		return accountServer() + "/stock_app/buying_history/"; 
	}
	
	public static String resetPassword()
	{
		return accountServer() + "/stock_app/reset_password";
	}
	
	/**
	 * Splits mainString on spliter, which String.split treats as a regex, then joins the parts
	 * from last to first and drops the final character. With "a,b,c", "," and "|" the result is
	 * "c|b|a". Only a one-character separator is fully removed at the end.
	 */
	public String ReverseTheString(String mainString, String spliter, String separaterneeded)	
	{		
		String []splittedArray= mainString.split(spliter);
		String returningString= "";
		for (int i=splittedArray.length-1;i>-1;i--)
		{
			returningString = returningString + splittedArray[i]+separaterneeded;
		}		
		return returningString.substring(0, returningString.length()-1);		
	}
	
	public static String broadcastAddressOfMessage()
	{
		return "http://10.0.2.2:8848";
	}
	
	public static int adUpadting;
	/**
	 * A BitmapDrawable returns the bitmap it wraps. Any other drawable is drawn at its intrinsic
	 * size onto a new ARGB_8888 bitmap, and createBitmap throws if that width or height is not
	 * positive, as with -1.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) 
	{
	    Bitmap bitmap;

	    if (drawable instanceof BitmapDrawable) {
	        bitmap = ((BitmapDrawable) drawable).getBitmap();
	    } else {
	    	bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(bitmap);
	    	drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    	drawable.draw(canvas);
	    }
	    return bitmap;
	}
	
	/**
	 * Returns true only for read-write mounted storage; read-only and every other state return
	 * false, and each case logs its state.
	 */
	public boolean checkAccessibiityOfSdCard()
	{
		boolean accessDegree=false;
		String state = Environment.getExternalStorageState();	
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
		    Log.d("PhotoCard - Permission", "can read and write");
		    accessDegree=true;
		} 
		else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) 
		{
		    Log.d("PhotoCard - Permission", "can read but cant write");
		} 
		else 
		{
		    Log.d("PhotoCard - Permission", "can't read and write");
		}
		return accessDegree;
	}
}
