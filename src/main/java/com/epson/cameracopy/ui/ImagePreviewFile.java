package com.epson.cameracopy.ui;

import android.content.Context;

/**
 * The picture shown by ImagePreviewActivity: a camera file or a file from an image folder.
 */
interface ImagePreviewFile {

	/**
	 * @return the file the crop screen may work on, or null when it cannot be made
	 */
	String getImageProcFileName(Context context);

	/**
	 * @return the file to show and to print
	 */
	String getPrintFileName();

	/**
	 * Deletes the working files this preview file made.
	 */
	void deleteTemporaryFile();

	/**
	 * @return true when the file can still be saved into the save folder
	 */
	boolean needSaveButton();

	/**
	 * Saves the file into the folder.
	 * @return true on success
	 */
	boolean doSave(String saveDirName);
}
