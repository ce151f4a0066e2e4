/*
 * Draws one bitmap fitted to the view and rotated about its centre by mRotate degrees, swapping
 * the fitted width and height for odd quarter turns.
 */
package com.epson.cameracopy.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a page picture fitted to the view and turned by a right angle.
 */
public class ScannedPageImageView extends View {
	private Bitmap mBitmap;
	private float mRotate;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Matrix mMatrix = new Matrix();

	public ScannedPageImageView(Context context) {
		super(context);
	}

	public ScannedPageImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScannedPageImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the picture. A null bitmap (resources may be null then) releases the one shown.
	 */
	public void SetImageBitmap(Bitmap bitmap, Resources resources) {
		// The previous bitmap is recycled unless it is the same object, so a caller must not use a
		// bitmap once it has been replaced.
		if (mBitmap != null && mBitmap != bitmap) {
			mBitmap.recycle();
		}
		mBitmap = bitmap;
		invalidate();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Sets the turn in degrees (clockwise).
	 */
	public void SetRotate(float degrees) {
		// The remainder keeps the angle below a full turn, e.g. 270 + 90 wraps to 0.
		mRotate = degrees % 360;
		invalidate();
	}

	/**
	 * Turns the picture by a further 90 degrees.
	 */
	public void SetRotateR90() {
		SetRotate(mRotate + 90);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || mBitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float bw = mBitmap.getWidth();
		float bh = mBitmap.getHeight();
		// An odd number of quarter turns lays the picture on its side: 90 and 270 give 1 and 3,
		// while 180 gives 2.
		boolean sideways = ((int) mRotate / 90) % 2 != 0;
		float shownW = sideways ? bh : bw;
		float shownH = sideways ? bw : bh;
		float scale = Math.min(getWidth() / shownW, getHeight() / shownH);

		// Moves the centre to the origin, rotates, scales, then moves it to the view centre; e.g.
		// 400x300 turned 90 degrees in a 600x800 view shows as 300x400 at scale 2.
		mMatrix.reset();
		mMatrix.postTranslate(-bw / 2, -bh / 2);
		mMatrix.postRotate(mRotate);
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
	}
}
