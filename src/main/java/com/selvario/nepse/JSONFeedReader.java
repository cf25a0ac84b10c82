/*
 * Downloads a URL with one GET and answers the body decoded as UTF-8, or null when the response
 * code is not 200 or any IOException is thrown. Connecting and reading each time out after 15
 * seconds, and the finally block disconnects on every path, including the early null return.
 */
package com.selvario.nepse;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a feed with a GET. Every caller reads null as a lost connection.
 */
public class JSONFeedReader {

	public static String readJSONFeed(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("JSONFeedReader", url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			// Copies in 4096-byte chunks until read answers -1 at the end of the stream.
			while ((length = in.read(buffer)) > 0) {
				body.write(buffer, 0, length);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.d("JSONFeedReader", "Failed to download " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
