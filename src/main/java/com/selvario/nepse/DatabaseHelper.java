/*
 * Provides a SQLite store built from a prebuilt nepse.db asset. createDataBase copies the asset
 * into the app's database folder when no openable file exists, and openDatabase then opens that
 * file into myDataBase, which every query and update method uses. Rows in tbl_nepse hold a data
 * string per category, read back as a Cursor or as the last matching value. Widget rows are
 * rebuilt from scratch in tbl_widgets and returned as a JSON array, while news bodies are appended
 * to a news table created on demand. openDatabase must be called before any of the data methods,
 * because myDataBase starts as null.
 */
package com.selvario.nepse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "tbl_nepse";
	private static final String COLUMN_PRIMARY_KEY = "_id";
	private static final String COLUMN_DATA = "data";
	private static final String COLUMN_CATEGORY = "category";
	private static final String COLUMN_UPDATED_DATE = "date_updated";
	private static final String DB_NAME = "nepse.db";


	/**
	 * The app's database folder, taken from the context. The copy and the existence check both use it.
	 */
	private String DB_PATH;

	/**
	 * Full file path, DB_PATH plus DB_NAME, used by checkDataBase.
	 */
	String myPath;


	private SQLiteDatabase myDataBase = null; 

	private final Context myContext; 

	public DatabaseHelper(Context context) { 

		super(context, DB_NAME, null, DB_VERSION); 
		this.myContext = context; 
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		myPath = DB_PATH+DB_NAME;
	}

	/**
	 * Left empty because the schema arrives with the copied asset, not from SQL run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}


	/**
	 * Only logs; no table is changed when the version rises.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

	}

	public void createDataBase() throws IOException{ 
		boolean dbExist = checkDataBase(); 

		if(!dbExist){ 
			// Opening through the helper first creates the database folder and an empty file, so
			// the FileOutputStream in copyDataBase has a directory to write into; the copy then
			// overwrites that file.
			this.getWritableDatabase();

			try { 
				copyDataBase(); 
			} 
			catch (IOException e) {
				// An IOException during the copy reaches callers as an unchecked Error, not as the
				// declared IOException.
				throw new Error("Error copying database");
			} 
		} 
	}

	private boolean checkDataBase(){ 
		SQLiteDatabase checkDB = null; 

		try{ 
			// Opening read-write doubles as the existence test: a missing or unopenable file
			// throws SQLiteException and leaves checkDB null.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,SQLiteDatabase.OPEN_READWRITE); 
		}
		catch(SQLiteException e){
			//database does't exist yet.  
		} 

		if(checkDB != null){ 
			checkDB.close(); 
		} 
		return checkDB != null ? true : false; 
	}

	private void copyDataBase() throws IOException{

		InputStream myInput = myContext.getAssets().open(DB_NAME); 
		String outFileName = DB_PATH + DB_NAME; 
		OutputStream myOutput = new FileOutputStream(outFileName); 

		byte[] buffer = new byte[1024]; 
		int length; 

		// read returns -1 at end of stream, ending the loop; each pass writes only the bytes
		// actually read, up to 1024.
		while ((length = myInput.read(buffer))>0){ 
			myOutput.write(buffer, 0, length); 
		} 

		myOutput.flush(); 
		myOutput.close(); 
		myInput.close(); 
	}

	public void openDatabase() throws java.io.IOException{ 
		String myPath = DB_PATH + DB_NAME; 
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	} 


	public void updateThisThing(String whatCategory, String withThisData, String atThisDate) throws SQLException {
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATA, withThisData);
		values.put(COLUMN_UPDATED_DATE, atThisDate);
		myDataBase.update(TABLE_NAME, values, COLUMN_CATEGORY+" = ?", new String[] { whatCategory });
		// Re-reads the category only to log its row count; the returned string is discarded.
		getSomethingDummy(whatCategory);

	}


	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getData(String whatCategory) throws SQLException {
		String mainQuery = "SELECT * from tbl_nepse WHERE category = ?;";
		Cursor thisCursor =  myDataBase.rawQuery(mainQuery, new String[] { whatCategory });
		Log.d("NEPSE data", "Cursor for "+whatCategory+" has "+thisCursor.getCount()+" rows ");
		return thisCursor;

	}


	/**
	 * Walks all matching rows and keeps overwriting mainData, so it returns the data column of the
	 * last row visited. For two rows holding "a" then "b" the result is "b"; with no rows it stays
	 * "starting data".
	 */
	public String getSomethingDummy(String whatCategory) throws SQLException {
		String mainData = "starting data";
		String mainQuery = "SELECT * from tbl_nepse WHERE category = ?;";
		Cursor newCursor =  myDataBase.rawQuery(mainQuery, new String[] { whatCategory });
		Log.d("NEPSE data", "Cursor for "+whatCategory+" has "+newCursor.getCount()+" rows ");
		if (newCursor != null ) {
			if  (newCursor.moveToFirst()) {

				do {
					mainData = newCursor.getString(newCursor.getColumnIndex("data"));

				}while (newCursor.moveToNext());
			}
			newCursor.close();
		}
		return mainData;

	}

	public void insertFiveValues(ArrayList<ListItem> values) throws SQLException {
		// Dropping and recreating tbl_widgets means each call replaces all previous rows; an empty
		// list leaves an empty table.
		String brandNewTable = "DROP TABLE if exists tbl_widgets";
		myDataBase.execSQL(brandNewTable);
		String brandNewTable2 = "CREATE TABLE tbl_widgets(_id integer primary key autoincrement, stock text, ltp text, openingPrice text, percentChange text );";
		myDataBase.execSQL(brandNewTable2);
		String stockName;
		for(int i = 0; i<values.size(); i++) {
			ListItem listItem = values.get(i);
			String ltp = listItem.ltp;
			String openingPrice = listItem.openingPrice;
			String percentChange = listItem.percentChange;
			stockName = listItem.stock;
			// Passing null for _id lets the autoincrement key assign it; the four bound values
			// fill the columns in declaration order.
			String insertQuery = "INSERT INTO tbl_widgets values(null, ?, ?, ?, ?);"; 	
			myDataBase.execSQL(insertQuery, new Object[] { stockName, ltp, openingPrice, percentChange });
		}

	}

	public JSONArray getWidgetValues() throws SQLException {
		String mainQuery = "SELECT * from tbl_widgets;";
		Cursor newCursor =  myDataBase.rawQuery(mainQuery, null);
		StringBuffer outputString = new StringBuffer();
		JSONArray jArray = new JSONArray();
		if (newCursor != null ) {
			if  (newCursor.moveToFirst()) {
				do {
					JSONObject jObject = new JSONObject();
					String stockName = newCursor.getString(newCursor.getColumnIndex("stock"));
					String ltp = newCursor.getString(newCursor.getColumnIndex("ltp"));
					String openingPrice = newCursor.getString(newCursor.getColumnIndex("openingPrice"));
					String percentChange = newCursor.getString(newCursor.getColumnIndex("percentChange"));
					// A JSONException drops only that row; the loop continues with the next.
					try {
						jObject.put("stock", stockName);
						jObject.put("ltp", ltp);
						jObject.put("openingPrice", openingPrice);
						jObject.put("percentChange", percentChange);
						jArray.put(jObject);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (newCursor.moveToNext());
			}
		}
		newCursor.close();
		return jArray;

	}

	
	public void saveNewsToDatabase(String contentToSave, boolean deleteOldData) {
		// Creates the news table on first use, so saving works even when the copied database lacks
		// it.
		myDataBase.execSQL("CREATE TABLE IF NOT EXISTS news (_id integer primary key, body text);");
		if(deleteOldData) {
			myDataBase.execSQL("DELETE FROM news;");
		}
		myDataBase.execSQL("INSERT INTO news values (null, ?);", new Object[] { contentToSave });
		// Toast.makeText needs a thread with a Looper, so calling this from a thread without one
		// fails.
		Toast.makeText(myContext, "Saving", Toast.LENGTH_SHORT).show();
	}

	public ArrayList getOldNews() {
		return null;
	}

}
