/*
 * Turns a picked image Uri into a file path by testing its kind in order. A file Uri gives its own
 * path, while media documents and other content Uris are looked up in MediaStore's DATA column.
 * Anything else gives null.
 */
package com.dorretra.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File path of a picked image: file Uris, MediaStore content Uris and media document Uris.
 */
public class ImageUriUtil {

	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// This test runs before the plain content test because document Uris also use the content
		// scheme, yet they need their row id looked up in the images table.
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// id is "<type>:<row id>", e.g. "image:42"
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	/**
	 * Returns the DATA value of the first row, or null when there is no cursor or no row. The
	 * cursor is closed in both cases.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
