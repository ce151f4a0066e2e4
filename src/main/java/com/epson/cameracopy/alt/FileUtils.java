/*
 * Builds file paths in the app's cache folder and copies file contents. getNewTemporaryJpegFile
 * only picks a JPEG name that is unused in the "temporary" subfolder. copy streams bytes from one
 * file to another.
 */
package com.epson.cameracopy.alt;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	private static final String TEMPORARY_DIRECTORY = "temporary";

	/**
	 * Returns a JPEG file name that does not exist yet, in the app's temporary folder.
	 * The folder is created here, so the caller can write the file at once.
	 */
	public static File getNewTemporaryJpegFile(Context context) {
		File dir = new File(context.getCacheDir(), TEMPORARY_DIRECTORY);
		dir.mkdirs();

		long time = System.currentTimeMillis();
		File file;
		int count = 0;
		do {
			// Names take the form camera_<millis>_<count>.jpg. The count starts at 0 and goes up
			// only while the name is taken: if camera_T_0.jpg exists, the result is
			// camera_T_1.jpg.
			file = new File(dir, "camera_" + time + "_" + count + ".jpg");
			count++;
		} while (file.exists());

		return file;
	}

	/**
	 * Copies src to dst; dst is overwritten.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int len;
				// read returns -1 at end of input, which ends the loop. Each chunk of up to 8192
				// bytes is written exactly as read.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				// The nested finally blocks close the output first and then the input, even when a
				// read or write throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
