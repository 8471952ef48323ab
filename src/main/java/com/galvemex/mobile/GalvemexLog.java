package com.galvemex.mobile;

import android.util.Log;

/**
 * Writes to the Android log only when Galvemex.loglevel is at or above the message's level.
 */
public class GalvemexLog {

	private static final String TAG = "Galvemex";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (Galvemex.loglevel.isEqualOrGreaterThan(LogLevel.info))
			Log.i(tag, msg);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (Galvemex.loglevel.isEqualOrGreaterThan(LogLevel.debug))
			Log.d(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (Galvemex.loglevel.isEqualOrGreaterThan(LogLevel.error))
			Log.e(tag, msg);
	}

	// Traces the ad markup, at the most verbose level only.
	public static void t(String msg) {
		if (Galvemex.loglevel.isEqualOrGreaterThan(LogLevel.sandbox))
			Log.v(TAG, msg);
	}
}
