/*
 * Makes grid thumbnails in up to two steps. When the media-store option is on, it first decodes
 * the system's mini thumbnail for the id. If the option is off or that yields nothing, it uses a
 * cached JPEG, or else decodes the file small and writes that cache. The option is a static flag
 * shared by all callers; initThumbnailCache loads it and toggle flips and stores it.
 */
package epson.print;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails for the image grids. They come either from the media store's thumbnails or from
 * the image files themselves, decoded small and kept in CommonDefine.THUMBNAIL_FOLDER. The choice
 * is stored in the preferences "PREFS_PHOTO" under "USE_MEDIASTORE_THUMBNAIL".
 */
public class ThumbnailCache {
	private static final String PREFS_NAME = "PREFS_PHOTO";
	private static final String KEY_USE_MEDIASTORE_THUMBNAIL = "USE_MEDIASTORE_THUMBNAIL";
	/** the longest side of a thumbnail, the largest grid cell */
	private static final int THUMBNAIL_SIZE = 150;

	/**
	 * Static, so there is one setting for the whole process; it starts true, which matches the
	 * stored default before initThumbnailCache runs.
	 */
	private static boolean sUseMediaStoreThumbnail = true;

	/**
	 * Reads the stored thumbnail source.
	 */
	public static void initThumbnailCache(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sUseMediaStoreThumbnail = prefs.getBoolean(KEY_USE_MEDIASTORE_THUMBNAIL, true);
	}

	public static boolean isUseMediaStoreThumbnail() {
		return sUseMediaStoreThumbnail;
	}

	/**
	 * Switches between media store thumbnails and thumbnails made from the files, and stores it.
	 */
	public static void toggleUseMediaStoreThumbnail(Context context) {
		sUseMediaStoreThumbnail = !sUseMediaStoreThumbnail;
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_USE_MEDIASTORE_THUMBNAIL, sUseMediaStoreThumbnail).commit();
	}

	/**
	 * @param path image file
	 * @param cr   resolver for the media store
	 * @param id   the image's media store id
	 * @return a small bitmap of the image, or null when it cannot be decoded
	 * @throws IOException when the image file does not exist
	 */
	public static Bitmap createThumbnail(String path, ContentResolver cr, long id) throws IOException {
		File file = new File(path);
		// Checked before the media store is asked, so a removed file throws even when a store
		// thumbnail still exists.
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		if (sUseMediaStoreThumbnail) {
			Bitmap bitmap = null;
			Cursor c = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, id,
					MediaStore.Images.Thumbnails.MINI_KIND, new String[] { MediaStore.Images.Thumbnails.DATA });
			if (c != null) {
				if (c.moveToFirst()) {
					bitmap = decodeSmall(c.getString(0));
				}
				c.close();
			}
			if (bitmap != null) {
				return bitmap;
			}
		}

		// The cache name changes with the file's time, so an edited image gets a new thumbnail.
		File cacheFile = new File(CommonDefine.THUMBNAIL_FOLDER,
				Integer.toHexString(path.hashCode()) + "_" + file.lastModified() + ".jpg");
		// A cache file that exists but can't be decoded falls through and is overwritten by a
		// fresh decode.
		if (cacheFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		Bitmap bitmap = decodeSmall(path);
		if (bitmap != null) {
			// The thumbnail folder may not exist yet, so it is created before the first write.
			cacheFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(cacheFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
		}
		return bitmap;
	}

	/**
	 * Decodes the file subsampled and scaled so that its longest side is THUMBNAIL_SIZE at most.
	 */
	private static Bitmap decodeSmall(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the bounds; an unreadable file leaves sizes of -1 or 0, which
		// the check below catches.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		if (longSide <= 0) {
			return null;
		}
		int sample = 1;
		// Picks the largest power of two that keeps the long side at least THUMBNAIL_SIZE: 4000
		// gives 16, since 4000/16 = 250 but 4000/32 = 125 < 150.
		while (longSide / (sample * 2) >= THUMBNAIL_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (Math.max(w, h) > THUMBNAIL_SIZE) {
			// The exact scaling that follows: a long side of 250 gives scale 0.6, so 250x187
			// becomes 150x112; Math.max(1, ...) keeps very thin images at least one pixel wide.
			float scale = (float) THUMBNAIL_SIZE / Math.max(w, h);
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w * scale)),
					Math.max(1, (int) (h * scale)), true);
			// createScaledBitmap can return the same bitmap, so the original is recycled only when
			// a new one was made.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}
}
