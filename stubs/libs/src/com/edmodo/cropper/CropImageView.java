// Replacement for the Edmodo cropper's CropImageView: shows the bitmap with a fixed crop window,
// centred - the default window size if one is set (screen pixels), else the largest window of the
// aspect ratio - and returns that part of the bitmap.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropImageView extends FrameLayout {

	private final ImageView mImageView;
	private final Paint mPaint = new Paint();
	private Bitmap mBitmap;
	private boolean mFixedAspectRatio;
	private int mAspectX = 1, mAspectY = 1, mDefaultWidth, mDefaultHeight;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mImageView.setImageBitmap(bitmap);
		invalidate();
	}

	public void setFixedAspectRatio(boolean fixed) {
		mFixedAspectRatio = fixed;
		invalidate();
	}

	public void setAspectRatio(int aspectX, int aspectY) {
		mAspectX = aspectX;
		mAspectY = aspectY;
		invalidate();
	}

	/** The window here is never resized by touch, resizeable or not. */
	public void setResizeable(boolean resizeable) {
	}

	public void setDefaultSizeCropWindow(int width, int height) {
		mDefaultWidth = width;
		mDefaultHeight = height;
		invalidate();
	}

	public Bitmap getCroppedImage() {
		RectF r = cropWindow();
		return Bitmap.createBitmap(mBitmap, (int) r.left, (int) r.top,
				Math.max(1, (int) r.width()), Math.max(1, (int) r.height()));
	}

	/** The crop window in bitmap pixels, centred and inside the bitmap. */
	private RectF cropWindow() {
		float bw = mBitmap.getWidth(), bh = mBitmap.getHeight(), w = bw, h = bh;
		if (mDefaultWidth > 0 && mDefaultHeight > 0) {
			float[] m = new float[9];
			mImageView.getImageMatrix().getValues(m);
			float scale = m[Matrix.MSCALE_X] > 0 ? m[Matrix.MSCALE_X] : 1; // screen px per bitmap px
			w = mDefaultWidth / scale;
			h = mDefaultHeight / scale;
		}
		if (mFixedAspectRatio) h = w * mAspectY / mAspectX;
		float fit = Math.min(1, Math.min(bw / w, bh / h));
		w *= fit;
		h *= fit;
		return new RectF((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mBitmap == null || mBitmap.isRecycled()) return;
		RectF r = cropWindow();
		mImageView.getImageMatrix().mapRect(r);
		r.offset(mImageView.getLeft() + mImageView.getPaddingLeft(), mImageView.getTop() + mImageView.getPaddingTop());
		canvas.drawRect(r, mPaint);
	}
}
