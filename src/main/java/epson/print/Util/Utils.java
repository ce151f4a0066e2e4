/*
 * Makes sure a folder path exists, creating any missing parent folders too; an existing folder is
 * left as it is.
 */
package epson.print.Util;

import java.io.File;

/**
 * File helpers for the print folders.
 */
public class Utils {

	/**
	 * Creates the folder and any missing parents.
	 */
	public void createTempFolder(String path) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}
}
