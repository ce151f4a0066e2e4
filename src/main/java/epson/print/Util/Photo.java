/*
 * Recognises image files by extension, lists a folder's images newest first, looks up their media
 * store ids by path, and formats the date to print on a photo. getIdImage builds on
 * getStringImage, so both give the same paths in the same order. The date text comes from EXIF
 * when it can be read and parsed, and from the file's modification time otherwise.
 */
package epson.print.Util;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.provider.MediaStore;

import epson.print.CommonDefine;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Image file helpers for the photo folders and the date print.
 */
public class Photo {

	/**
	 * @return true when the name ends with an image extension this app reads (jpg, jpeg, png, bmp)
	 */
	public static boolean IsFilePhoto(String path) {
		if (path == null) {
			return false;
		}
		// Lower-cased under Locale.US so the match does not depend on the device language.
		String lower = path.toLowerCase(Locale.US);
		return lower.endsWith(CommonDefine.FileType_JPG) || lower.endsWith(CommonDefine.FileType_JPEG)
				|| lower.endsWith(CommonDefine.FileType_PNG) || lower.endsWith(CommonDefine.FileType_BMP);
	}

	/**
	 * @return the paths of the first max images in the folder, newest first
	 */
	public static ArrayList<String> getStringImage(String folPath, int max) {
		ArrayList<String> list = new ArrayList<String>();
		File[] files = new File(folPath).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Subfolders are skipped; only regular files with an image name are listed.
				return f.isFile() && IsFilePhoto(f.getName());
			}
		});
		// listFiles gives null when the path is not a readable folder, and the caller then gets an
		// empty list.
		if (files == null) {
			return list;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b before a sorts newest first. Files with the same time fall back to
				// name order, so repeated calls give the same order.
				int c = Long.compare(b.lastModified(), a.lastModified());
				return c != 0 ? c : a.getName().compareTo(b.getName());
			}
		});
		// A max of 0 or less gives an empty list.
		for (int i = 0; i < files.length && list.size() < max; i++) {
			list.add(files[i].getPath());
		}
		return list;
	}

	/**
	 * @return the media store ids of the images getStringImage gives, in the same order;
	 *         -1 for a file the media store does not hold
	 */
	public static ArrayList<Long> getIdImage(String folPath, Context context, int max) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (String path : getStringImage(folPath, max)) {
			long id = -1;
			// One query per path, matching the DATA column exactly. A file stored under a
			// different path string gets -1.
			Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
					new String[] { path }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					id = c.getLong(0);
				}
				c.close();
			}
			ids.add(id);
		}
		return ids;
	}

	/**
	 * The date to print on a photo: when it was taken (EXIF), else when the file was last changed.
	 *
	 * @param dateType 1: 2024.05.31, 2: May.31.2024, 3: 31.May.2024
	 * @return the date text, or "" for another type or a missing file
	 */
	public static String getDateTimeSystem(String imagePath, int dateType) {
		String pattern;
		switch (dateType) {
		case 1:
			pattern = "yyyy.MM.dd";
			break;
		case 2:
			pattern = "MMM.dd.yyyy";
			break;
		case 3:
			pattern = "dd.MMM.yyyy";
			break;
		default:
			return "";
		}
		Date date = null;
		// An unreadable file (IOException) and an unparseable date (ParseException) both leave
		// date null, so the file time is used.
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
			if (taken == null) {
				taken = exif.getAttribute(ExifInterface.TAG_DATETIME);
			}
			if (taken != null) {
				// EXIF dates use colons in the date part, e.g. 2024:05:31 14:02:11, which this
				// pattern reads as 31 May 2024.
				date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(taken);
			}
		} catch (IOException e) {
		} catch (ParseException e) {
		}
		if (date == null) {
			File file = new File(imagePath);
			// File.lastModified gives 0 for a missing file, so this returns "" instead of a 1970
			// date.
			if (!file.exists()) {
				return "";
			}
			date = new Date(file.lastModified());
		}
		// Locale.US keeps month names in English for types 2 and 3, e.g. May.31.2024.
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
