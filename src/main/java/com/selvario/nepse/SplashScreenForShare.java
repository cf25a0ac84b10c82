/*
 * Shows a splash layout for 2.5 seconds, then starts StartingPlace and closes itself, while
 * background tasks refresh the ad images on external storage. FetchAllAds reads an ads feed keyed
 * by the stored "liveVersion". When the feed's version is newer, it fills the shared
 * AppEssentials.list and starts a chain of FetchAdsTask downloads that write into nepse_data/live.
 * Separately, prepareForOtherBigAds requests the calculator, login and splash feeds;
 * FetchRemainingImages passes the first image of each feed to PullThisImage, which saves it into
 * nepse_data. All of these record versions and click links in the "nepsePrefs" preferences.
 */
package com.selvario.nepse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenForShare extends Activity {
	List<AdImageStuffs> list;
	/**
	 * Rebuilt on each getAllRequiredAdImages call, with one File per image name from the feed, and
	 * only read inside that method.
	 */
	ArrayList<File> filesArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		// Nothing in this class cancels the tasks started here, so their callbacks can still run
		// after the delayed finish() below.
		new FetchAllAds().execute();
		prepareForOtherBigAds();
		// After 2500 ms the home activity starts; finish() removes the splash from the back stack,
		// so Back does not return to it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent mainIntent = new Intent(getApplicationContext(), StartingPlace.class);
				startActivity(mainIntent);
				finish();
			}
		}, 2500);
	}

	/**
	 * Maps each "name" in the feed's image array to a file under nepse_data/live. liveVersion is
	 * written as 0 for every such file that is missing, so one write happens per missing file.
	 */
	private void getAllRequiredAdImages(JSONArray imageNames) throws JSONException {
		filesArray = new ArrayList<File>();
		File pathToGallery = new File(Environment.getExternalStorageDirectory() + "/nepse_data/live");
		if (!pathToGallery.exists()) pathToGallery.mkdir();
		SharedPreferences nepsePrefs = getSharedPreferences("nepsePrefs", MODE_PRIVATE);
		JSONObject jObj;
		for (int index = 0; index < imageNames.length(); index++) {
			jObj = imageNames.getJSONObject(index);
			filesArray.add(new File(pathToGallery, jObj.getString("name")));
		}
		for (int index = 0; index < filesArray.size(); index++) {
			if (!filesArray.get(index).exists()) {
				Log.d("NEWS: that not in sdcard", filesArray.get(index).toString());
				SharedPreferences.Editor editor = nepsePrefs.edit();
				editor.putInt("liveVersion", 0);
				editor.commit();
			}
		}
	}

	/**
	 * whichFolder is appended as text to the external storage root, so it must begin with "/". The
	 * image is always compressed as JPEG at quality 100, whatever extension the name has. An
	 * IOException is printed and swallowed, and the caller gets no signal.
	 */
	public void saveTheBitmapToSdCard(Bitmap bitmap, String name, String whichFolder) {
		// Save this bitmap to SD Card as a file
		File pathToGallery = new File(Environment.getExternalStorageDirectory() + whichFolder);
		pathToGallery.mkdirs();
		Log.d("Photo - card : path", pathToGallery.toString());
		File fileOfImaege = new File(pathToGallery, name);
		FileOutputStream fileOutputStream;
		try {
			// Names come from a remote feed. A name that resolves outside the folder is logged and
			// not written; for example, "../splash.png" under /nepse_data/live resolves to
			// /nepse_data/splash.png, which lacks the "/nepse_data/live/" prefix.
			if (!isInsideFolder(pathToGallery, fileOfImaege)) {
				Log.d("Photo - card : skipped", fileOfImaege.toString());
				return;
			}
			ByteArrayOutputStream bytesOfImage = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytesOfImage);
			fileOutputStream = new FileOutputStream(fileOfImaege);
			try {
				fileOutputStream.write(bytesOfImage.toByteArray());
			} finally {
				fileOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// The trailing separator stops a sibling folder from passing the prefix test; for example,
		// ".../live2/a.png" does not start with ".../live/".
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Each stored version defaults to 0 and is appended to its feed URL constant. The loop issues
	 * all three requests once per entry of AppEssentials.imageNames.
	 */
	public void prepareForOtherBigAds() {
		File pathToGallery = new File(Environment.getExternalStorageDirectory() + "/nepse_data/");
		if (!pathToGallery.exists()) pathToGallery.mkdir();
		SharedPreferences nepsePrefs = getSharedPreferences("nepsePrefs", MODE_PRIVATE);
		int versionCalculator = nepsePrefs.getInt("calculatorVersion", 0), versionLogin = nepsePrefs.getInt("loginVersion", 0), versionSplash = nepsePrefs.getInt("splashVersion", 0);
		for (int index = 0; index < AppEssentials.imageNames.length; index++) {
			new FetchRemainingImages().execute(AppEssentials.AD_CALCULATOR + versionCalculator);
			new FetchRemainingImages().execute(AppEssentials.AD_LOGIN + versionLogin);
			new FetchRemainingImages().execute(AppEssentials.AD_SPLASH + versionSplash);
		}
	}

	/**
	 * When splash.png is missing, splashVersion is reset to 0, so the next prepareForOtherBigAds
	 * call requests the splash feed with version 0.
	 */
	private void displayTheAd() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Log.d("PhotoCard - Permission", "can read and write");
			File pathToGallery = new File(Environment.getExternalStorageDirectory(), "/nepse_data/splash.png");
			if (pathToGallery.exists()) {
				ImageView iv = (ImageView) findViewById(R.id.imgViewAd);
				Bitmap bMap1 = BitmapFactory.decodeFile("/sdcard/nepse_data/splash.png");
				findViewById(R.id.llMainLayout).setVisibility(View.GONE);
				iv.setImageBitmap(bMap1);
				iv.setAdjustViewBounds(true);
			} else {
				SharedPreferences nepsePrefs = getSharedPreferences("nepsePrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = nepsePrefs.edit();
				editor.putInt("splashVersion", 0);
				editor.commit();
			}
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Log.d("PhotoCard - Permission", "can read but cant write");
		} else {
			Log.d("PhotoCard - Permission", "can't read and write");
		}
	}

	/**
	 * Downloads AppEssentials.list one item per task, using AppEssentials.adUpadting as the index.
	 * Each successful save increments the index and starts a new task. With three items, tasks run
	 * at index 0, 1 and 2; a fourth sees 3 == 3 and returns null, which clears the list and resets
	 * the index. A failed download also returns null and ends the chain the same way.
	 */
	private class FetchAdsTask extends AsyncTask<String, Void, Drawable> {
		Drawable dw;
		Bitmap bitmap;
		String link = "";
		String category = "";
		AdImageStuffs ad;
		int version = 0;

		@Override
		protected void onPostExecute(Drawable dw) {
			if (dw != null) {
				// If storage is not accessible, the chain stops here and the list and index keep
				// their values.
				if (new AppEssentials().checkAccessibiityOfSdCard()) {
					bitmap = AppEssentials.drawableToBitmap(dw);
					saveTheBitmapToSdCard(bitmap, category, "/nepse_data/live");
					SharedPreferences nepsePrefs = getSharedPreferences("nepsePrefs", MODE_PRIVATE);
					int versiony = nepsePrefs.getInt(category, 12);
					Log.d("NEWS: Preferences value before updating", versiony + " this version of ad");
					SharedPreferences.Editor editor = nepsePrefs.edit();
					// The item's version is stored under its name, and its click link under name +
					// "Link". Items built by FetchAllAds always carry version 0.
					editor.putInt(category, version);
					editor.putString(ad.getAdname() + "Link", ad.getAdVisitingimageLink());
					editor.commit();
					int vesion = nepsePrefs.getInt(category, 12);
					Log.d("NEWS: Preferences value updated?", vesion + " this version of ad");
					AppEssentials.adUpadting++;
					// Get the next ad.
					new FetchAdsTask().execute();
				}
			} else {
				AppEssentials.list.clear();
				AppEssentials.adUpadting = 0;
				Log.d("NEWS: Finished pulling images", "post executed");
			}
		}

		@Override
		protected Drawable doInBackground(String... URL) {
			// The end-of-list check runs before get(), so the index never reaches past the last
			// item.
			if (AppEssentials.list.size() == AppEssentials.adUpadting) {
				Log.d("NEWS: Finished pulling images", "yes");
				return null;
			}
			ad = AppEssentials.list.get(AppEssentials.adUpadting);
			Log.d("NEWS: int", AppEssentials.adUpadting + "");
			Log.d("NEWS: Category", AppEssentials.list.size() + "");
			category = ad.getAdname();
			link = ad.getAdimageLink();
			version = ad.getAdVersion();
			try {
				Log.d("THT: image url", link);
				// createFromStream yields null for undecodable data, and that null also ends the
				// chain in onPostExecute.
				dw = Drawable.createFromStream((InputStream) new URL(link).getContent(), null);
				return dw;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Requests AD_UPDATES followed by the stored liveVersion. The result is processed only when
	 * the feed's "version" is greater than the stored one: stored 2 with 3 arriving proceeds,
	 * while 2 arriving returns without changes.
	 */
	private class FetchAllAds extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			String visitingUrl = AppEssentials.AD_UPDATES
					+ getSharedPreferences("nepsePrefs", MODE_PRIVATE).getInt("liveVersion", 0);
			return JSONFeedReader.readJSONFeed(visitingUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				List<AdImageStuffs> list = new ArrayList<AdImageStuffs>();
				try {
					JSONObject jObj = new JSONObject(result);
					SharedPreferences sp = getSharedPreferences("nepsePrefs", MODE_PRIVATE);
					int storedVersion = sp.getInt("liveVersion", 0);
					int versionArrived = jObj.getInt("version");
					if (storedVersion < versionArrived) {
						JSONArray jArray = jObj.getJSONArray("images");
						AdImageStuffs ad;
						getAllRequiredAdImages(jArray);
						for (int index = 0; index < jArray.length(); index++) {
							JSONObject jObject = jArray.getJSONObject(index);
							String name = jObject.getString("name"), link = jObject.getString("link"), image = jObject.getString("image");
							ad = new AdImageStuffs(image, name, 0, link);
							list.add(ad);
						}
						// The shared list is replaced and the index reset before the first task,
						// so the chain starts at item 0.
						AppEssentials.list = list;
						if (AppEssentials.list.size() > 0) {
							AppEssentials.adUpadting = 0;
							new FetchAdsTask().execute();
						}
						// liveVersion is committed as soon as the chain starts, not after its
						// downloads finish.
						SharedPreferences.Editor editor = getSharedPreferences("nepsePrefs", MODE_PRIVATE).edit();
						editor.putInt("liveVersion", versionArrived);
						editor.commit();
					} else {
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Downloads one ad image into the nepse_data root under the ad's name. The version key is the
	 * name with .png, .jpg and .jpeg removed, plus "Version". For example, "splash.png" becomes
	 * "splashVersion", the key read by prepareForOtherBigAds.
	 */
	private class PullThisImage extends AsyncTask<AdImageStuffs, Void, Drawable> {
		Drawable dw;
		Bitmap bitmap;
		String link = "";
		String category = "";
		AdImageStuffs ad;
		int version = 0;

		@Override
		protected void onPostExecute(Drawable dw) {
			if (dw != null) {
				if (new AppEssentials().checkAccessibiityOfSdCard()) {
					bitmap = AppEssentials.drawableToBitmap(dw);
					saveTheBitmapToSdCard(bitmap, category, "/nepse_data/");
					SharedPreferences nepsePrefs = getSharedPreferences("nepsePrefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = nepsePrefs.edit();
					String name = ad.getAdname();
					if (name.contains(".png")) name = name.replace(".png", "");
					if (name.contains(".jpg")) name = name.replace(".jpg", "");
					if (name.contains(".jpeg")) name = name.replace(".jpeg", "");
					editor.putInt(name + "Version", ad.getAdVersion());
					editor.putString(ad.getAdname() + "Link", ad.getAdVisitingimageLink());
					editor.commit();
				}
			} else {
				Log.d("NEWS: Finished pulling images", "post executed");
			}
		}

		@Override
		protected Drawable doInBackground(AdImageStuffs... adImageStuffs) {
			ad = adImageStuffs[0];
			category = ad.getAdname();
			link = ad.getAdimageLink();
			version = ad.getAdVersion();
			try {
				Log.d("THT: image url", link);
				dw = Drawable.createFromStream((InputStream) new URL(link).getContent(), null);
				return dw;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Only the first entry of "images" is used, paired with the feed's top-level "version".
	 */
	private class FetchRemainingImages extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			return JSONFeedReader.readJSONFeed(url[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				JSONObject jObj;
				try {
					jObj = new JSONObject(result);
					JSONObject jObject = jObj.getJSONArray("images").getJSONObject(0);
					String imageLink = jObject.getString("image"), name = jObject.getString("name"), adClickimageClink = jObject.getString("link");
					int version = jObj.getInt("version");
					AdImageStuffs ad = new AdImageStuffs(imageLink, name, version, adClickimageClink);
					new PullThisImage().execute(ad);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
