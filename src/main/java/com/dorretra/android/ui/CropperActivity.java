/*
 * Shows a photo from a file path in a fixed-ratio crop view. When the user continues, it writes
 * the cropped area to a new JPEG in the app directory and returns that path as the result. The
 * photo is decoded at most 800px wide and turned to match its EXIF orientation. It is freed on
 * pause and decoded again on resume. The path is kept across recreation by saving it under the
 * same key used to pass it in and to return the result.
 */
package com.dorretra.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;
import com.dorretra.android.R;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.ImageUtil;
import com.dorretra.android.util.Util;

import java.io.File;

public class CropperActivity extends BaseActivity {
	
	private String mFilePath;
	private CropImageView mCropIv;
	private Bitmap mBitmap;
	private int mValueInPixelsW;
	private int mValueInPixelsH;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cropper);
		
		// After recreation the saved state takes priority over the launching intent; both carry
		// the path under the same key.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		mFilePath = bundle.getString(Util.getIntentName("photo"));
		
		findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        
		findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	saveCroppedImage();
            }
        });
		
		mCropIv = (CropImageView) findViewById(R.id.iv_photo);
		mCropIv.setFixedAspectRatio(true);
		// The crop ratio and the default crop window both come from the same two dimension values,
		// and the window cannot be resized, so the crop always has that size and ratio.
		mValueInPixelsW = (int) getResources().getDimension(R.dimen.event_options_prev_width);
		mValueInPixelsH = (int) getResources().getDimension(R.dimen.event_options_prev_height);
		
		mCropIv.setAspectRatio(mValueInPixelsW, mValueInPixelsH);
		mCropIv.setResizeable(false);
		mCropIv.setDefaultSizeCropWindow(mValueInPixelsW, mValueInPixelsH);
		
		loadBitmap();

	}
		
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString(Util.getIntentName("photo"), mFilePath);
	}
	
	/**
	 * The bitmap is freed on every pause and decoded again in onResume to limit memory held in the
	 * background; the view lets go of it first, since a paused screen may still be drawn.
	 */
	@Override
	public void onPause() {
		if(mBitmap != null) {
			mCropIv.setImageBitmap(null);
			mBitmap.recycle();
			mBitmap = null;
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// On first start onCreate has already loaded the bitmap, so this only decodes again after
		// onPause freed it.
		if(mBitmap == null) {
			loadBitmap();
		}
	}
	
	private void loadBitmap() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the image size into outWidth and outHeight, without decoding
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mFilePath, options);
		
		// Scale down to at most 800px wide, keeping the aspect ratio
		int width = options.outWidth;
		int height = options.outHeight;
		int newWidth = width;
		int newHeight = height;
		// Example: a 3200x2400 photo gives scale 0.25 and a 800x600 target, while a 640x480 photo
		// keeps its size.
		if(width > 800) {
			double scale = 800.0 / width;
			newWidth = 800;
			newHeight = (int) (height * scale);
		} 
		
		Debug.i("New width " + String.valueOf(newWidth) + " x " + String.valueOf(newHeight));
		
		// The target size is passed to ImageUtil.decodeFile, which returns the bitmap that the
		// orientation step and the crop view then use.
		mBitmap = ImageUtil.decodeFile(new File(mFilePath), newWidth, newHeight);
		try {
			ExifInterface exif = new ExifInterface(mFilePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the 90, 180 and 270 degree EXIF orientations are handled; any other value leaves
			// the image as decoded.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotateBitmap(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotateBitmap(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotateBitmap(270);
				break;
			}
		} catch(Exception e) {}
		
		mCropIv.setImageBitmap(mBitmap);
	}
	
	private void rotateBitmap(int degree) {
		Debug.i("Rotate image " + String.valueOf(degree));
		ImageView img = mCropIv.getImageView();
		Matrix matrix = new Matrix();
		Matrix mat = img.getImageMatrix();
		matrix.set(mat);
		// setRotate replaces the values copied from the view's matrix, so the new bitmap is built
		// from the rotation alone.
		matrix.setRotate(degree);
		mBitmap = Bitmap.createBitmap(mBitmap,0,0,mBitmap.getWidth(),mBitmap.getHeight(),matrix,false);
	}
	
	private void saveCroppedImage() {
	    // The current time in milliseconds makes the file name, so each save writes a new file in
	    // the app directory.
	    String newFilename = "sniff_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		String filePath = Util.getAppDir() + "/" + newFilename;
		Bitmap bitmap = mCropIv.getCroppedImage();
		ImageUtil.saveBitmapToFile(filePath, bitmap);
		Debug.i("Cropped file path " + filePath);
		// Recycled after saving, since this activity is about to finish and has no further use for
		// the cropped bitmap.
		bitmap.recycle();
		nextActivity(filePath);
	}
	
	private void nextActivity(String filePath) {
		Intent intent = new Intent();
		// The result uses the same "photo" key the caller used to pass the source path in.
		intent.putExtra(Util.getIntentName("photo"), filePath);
		setResult(RESULT_OK, intent);
		finish();
	}
}
