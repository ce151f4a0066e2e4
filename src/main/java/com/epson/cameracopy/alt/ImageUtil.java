/*
 * Decodes image files in two passes. getImageSize reads only the header dimensions. loadBitmap
 * uses them to choose a power-of-two subsample for the real decode, then may scale down to fit
 * exactly. galleryAddPic does not use the others; it only broadcasts a media scan request.
 */
package com.epson.cameracopy.alt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.File;

/**
 * Image file helpers: bounded decoding, stored size, media store registration.
 */
public class ImageUtil {

	/**
	 * Decodes an image file so that it fits in maxWidth x maxHeight. The pixels are stored as they
	 * are in the file; no EXIF rotation is applied.
	 *
	 * @param fileName    image file
	 * @param maxWidth    largest width
	 * @param maxHeight   largest height
	 * @param anyOrientation true: the bounds may be turned to the image's orientation
	 *                    (long side against long side)
	 * @param exactFit    true: after the subsampled decode the bitmap is scaled down to the bounds
	 * @return the bitmap, or null when the file cannot be decoded
	 */
	public static Bitmap loadBitmap(String fileName, int maxWidth, int maxHeight,
			boolean anyOrientation, boolean exactFit) {
		Point size = getImageSize(fileName);
		if (size == null) {
			return null;
		}
		int boundW = maxWidth;
		int boundH = maxHeight;
		// The product is negative only when the image and the bounds point different ways.
		// Example: a 4000x3000 image with bounds 1080x1920 gives 1000 * -840 < 0, so the bounds
		// become 1920x1080.
		if (anyOrientation && (size.x - size.y) * (maxWidth - maxHeight) < 0) {
			boundW = maxHeight;
			boundH = maxWidth;
		}

		// largest power of two that still leaves the picture at least as big as the bounds
		int sampleSize = 1;
		// The loop doubles while a further halving would keep either side at or above its bound.
		// Example: 4000x3000 with bounds 1000x1000 goes 1 -> 2 -> 4 and stops at 8, since 500 and
		// 375 are both below 1000. The decode is then 1000x750.
		while (size.x / (sampleSize * 2) >= boundW || size.y / (sampleSize * 2) >= boundH) {
			// This stops the doubling before a side would drop below one pixel. With a bound of 0
			// the outer condition is always true, so only this ends the loop.
			if (size.x / (sampleSize * 2) < 1 || size.y / (sampleSize * 2) < 1) {
				break;
			}
			sampleSize *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder divides each side by inSampleSize, so sampleSize 4 turns 4000x3000 into
		// about 1000x750.
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
		if (bitmap == null) {
			return null;
		}

		if (exactFit && (bitmap.getWidth() > boundW || bitmap.getHeight() > boundH)) {
			// The smaller ratio keeps the aspect. Example: 1000x750 with bounds 800x800 gives
			// min(0.8, 1.066) = 0.8, so 800x600. Math.max keeps each side at least 1 pixel.
			double scale = Math.min((double) boundW / bitmap.getWidth(),
					(double) boundH / bitmap.getHeight());
			int w = Math.max(1, (int) (bitmap.getWidth() * scale));
			int h = Math.max(1, (int) (bitmap.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
			// createScaledBitmap can return its input unchanged, so the source is recycled only
			// when a new bitmap was made.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * @return the width and height stored in the image file, or null when it is no image
	 */
	public static Point getImageSize(String fileName) {
		if (fileName == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds the decoder allocates no pixels and only fills outWidth and
		// outHeight. These stay at or below 0 when the file cannot be read as an image.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return new Point(options.outWidth, options.outHeight);
	}

	/**
	 * Asks the media scanner to add the file to the media store (gallery).
	 */
	public static void galleryAddPic(Context context, File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(file));
		context.sendBroadcast(mediaScanIntent);
	}
}
