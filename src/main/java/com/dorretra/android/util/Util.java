package com.dorretra.android.util;

import android.os.Environment;

import java.io.File;

public class Util {

	private static final String PACKAGE = "com.dorretra.android";

	/**
	 * Key of an intent extra, fragment argument or saved state value; one stable key per name.
	 */
	public static String getIntentName(String name) {
		return PACKAGE + "." + name;
	}

	/**
	 * Folder on external storage for photos and downloaded files; created when missing.
	 */
	public static String getAppDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "sniff");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Folder for wallpaper images; created when missing.
	 */
	public static String getThumbDir() {
		File dir = new File(getAppDir(), "thumb");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static void createAppDir() {
		getThumbDir();
	}

	/**
	 * Last segment of a path or URL, without its extension when stripExtension is true.
	 */
	public static String getFileName(String path, boolean stripExtension) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (stripExtension && dot > 0) {
			name = name.substring(0, dot);
		}
		return name;
	}
}
