// Stand-in for the BugSense crash-reporting service, which can't be had here: it only logs.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSense";

	/**
	 * apiKey is ignored here, while BugSense's handler uses it to start crash reporting.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	public static void addCrashExtraData(String key, String value) {
		Log.i(TAG, key + "=" + value);
	}

	public static void sendExceptionMessage(String key, String value, Exception e) {
		Log.w(TAG, key + "=" + value, e);
	}
}
