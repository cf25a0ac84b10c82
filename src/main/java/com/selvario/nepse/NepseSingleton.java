package com.selvario.nepse;

import android.app.Application;

import java.io.IOException;

/**
 * The application: holds the one DatabaseHelper the screens share.
 */
public class NepseSingleton extends Application {

	private static NepseSingleton instance;
	private DatabaseHelper dbHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * The helper on the prebuilt database, copied from assets on first use and opened.
	 */
	public static DatabaseHelper getDatabaseHelper() {
		if (instance.dbHelper == null) {
			DatabaseHelper helper = new DatabaseHelper(instance);
			try {
				helper.createDataBase();
				helper.openDatabase();
			} catch (IOException e) {
				throw new RuntimeException("Unable to open the database", e);
			}
			instance.dbHelper = helper;
		}
		return instance.dbHelper;
	}
}
