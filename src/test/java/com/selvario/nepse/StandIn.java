package com.selvario.nepse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the stand-in server once, points the app's server settings at it, and waits for the app's
 * background work.
 */
public final class StandIn {

	private static StandInServer server;

	public static synchronized String start() {
		if (server == null) {
			streamContent();
			server = StandInServer.start(0);
			String address = "http://127.0.0.1:" + server.port();
			System.setProperty("nepse.market", address);
			System.setProperty("nepse.account", address);
			System.setProperty("nepse.push", address);
			System.setProperty("nepse.chart", "http://127.0.0.1:" + server.chartPort());
		}
		return "http://127.0.0.1:" + server.port();
	}

	/**
	 * URL.getContent() answers a stream on a device, as the app expects; the JVM turns images into
	 * its own image sources unless a handler says otherwise. Set once per JVM.
	 */
	private static void streamContent() {
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// another sandbox of this JVM set it
		}
	}

	/** Runs the main looper until the condition holds; fails after thirty seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for the app");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** No active network from now on. */
	public static void offline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
	}
}
