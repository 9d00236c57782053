package com.dorretra.android.util;

public class Base64 {

	/**
	 * Standard alphabet with padding, on one line.
	 */
	public static String encodeBytes(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
