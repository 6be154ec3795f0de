/*
 * An Application subclass whose onCreate starts the image library, the ads and the building cache
 * once per process, before any activity. BuildingCache receives the asset manager, the bundled
 * list's name and the absolute path of the app's files folder. logEvent and logException are
 * static so any class can call them, and they only write to logcat under one tag.
 */
package com.galvavio.buildingsformcpe;

import android.app.Application;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.galvavio.buildingsformcpe.offline.BuildingCache;

/**
 * The application: starts Fresco, the ads and the building cache (the bundled list
 * "buildings.json", the kept buildings under the files folder), and logs events and exceptions.
 */
public class AppSingleton extends Application {

	private static final String TAG = "AppSingleton";
	public static final String ASSET_BUILDINGS_FILE = "buildings.json";

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this);
		AdsManager.getInstance().init(this);
		BuildingCache.getInstance().init(getAssets(), ASSET_BUILDINGS_FILE, getFilesDir().getAbsolutePath());
	}

	public static void logEvent(String eventName) {
		Log.i(TAG, "event " + eventName);
	}

	public static void logException(Throwable e) {
		Log.e(TAG, "exception", e);
	}

	/** The profile prompt is always offered. */
	public static boolean skipProfilePrompt() {
		return false;
	}
}
