package com.dorretra.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap helpers; failures give null (or nothing written) instead of exceptions.
 */
public class ImageUtil {

	public static Bitmap getBitmapFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decodes the file at about width x height, sub-sampling large images to save memory.
	 */
	public static Bitmap decodeFile(File f, int width, int height) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		int scale = 1;
		while (o.outWidth / (scale * 2) >= width && o.outHeight / (scale * 2) >= height) {
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
		if (bitmap != null && width > 0 && height > 0
				&& (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as JPEG; a null bitmap writes nothing.
	 */
	public static void saveBitmapToFile(String path, Bitmap bitmap) {
		if (bitmap == null) return;
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			Debug.e("SNIFF", "Can not save bitmap " + path, e);
		}
	}

	/**
	 * Downloads and decodes an image; null on any failure.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;
		} catch (Exception e) {
			Debug.e("SNIFF", "Can not load bitmap " + src, e);
			return null;
		}
	}
}
