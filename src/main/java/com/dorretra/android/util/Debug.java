/*
 * Forwards info and error messages to android.util.Log. Only i has a one-argument form, and it
 * uses the fixed TAG.
 */
package com.dorretra.android.util;

import android.util.Log;

/**
 * Log wrappers; a null message is logged as "null".
 */
public class Debug {

	private static final String TAG = "SNIFF";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
