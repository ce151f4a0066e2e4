/*
 * Adapts a CameraFile to the ImagePreviewFile interface by forwarding each call: both file-name
 * queries return its valid file name, the save button is wanted only when the file is movable, and
 * saving moves it into the given directory.
 */
package com.epson.cameracopy.ui;

import android.content.Context;

import com.epson.cameracopy.device.CameraFile;

import java.io.Serializable;

class CameraFileAdapter implements ImagePreviewFile, Serializable {
	private static final long serialVersionUID = 1L;
	
	private CameraFile mCameraFile;
	
	public CameraFileAdapter(CameraFile cameraFile) {
		mCameraFile = cameraFile;
	}

	@Override
	public String getImageProcFileName(Context c) {
		return mCameraFile.getValidFileName();
	}

	@Override
	public String getPrintFileName() {
		return mCameraFile.getValidFileName();
	}

	@Override
	public void deleteTemporaryFile() {
		mCameraFile.deleteTemporaryFile();
	}

	@Override
	public boolean needSaveButton() {
		return mCameraFile.isMovable();
	}

	@Override
	public boolean doSave(String saveDirName) {
		return mCameraFile.moveTo(saveDirName);
	}
}
