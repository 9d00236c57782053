/*
 * Checks Util's file-name extraction from URLs and paths, and ImageUtil's save-and-decode round
 * trip in the thumbnail folder.
 */
package com.dorretra.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where the app writes files, and the names it gives them. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void fileNameIsLastSegment() {
		// With true the extension is dropped; with false the whole last segment is kept, so
		// several dots stay intact.
		assertEquals("export_7", Util.getFileName("http://api.sniff.example/files/export_7.xls", true));
		assertEquals("a.b.jpg", Util.getFileName("/sdcard/sniff/a.b.jpg", false));
	}

	@Test
	public void savedBitmapReadsBackAndNullWritesNothing() {
		String path = Util.getThumbDir() + "/wallpaper_1.jpg";
		ImageUtil.saveBitmapToFile(path, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		Bitmap b = ImageUtil.decodeFile(new File(path), 20, 10);
		// A 40x20 bitmap decoded with a 20x10 request comes back exactly 20x10.
		assertEquals(20, b.getWidth());
		assertEquals(10, b.getHeight());
		String missing = Util.getThumbDir() + "/wallpaper_2.jpg";
		ImageUtil.saveBitmapToFile(missing, null);
		assertFalse(new File(missing).exists());
	}
}
