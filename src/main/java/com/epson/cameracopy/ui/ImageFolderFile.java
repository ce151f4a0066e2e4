/*
 * Wraps the path of an image in the image folder for preview, processing and printing. Processing
 * works on a temporary JPEG copy whose name is kept for deleteTemporaryFile, while printing uses
 * the original path. Saving is not offered.
 */
package com.epson.cameracopy.ui;

import android.content.Context;

import com.epson.cameracopy.alt.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * イメージの物理ファイルを扱うミニクラス。<br> 
 * 外部には公開しない。<br>
 */
class ImageFolderFile implements ImagePreviewFile, Serializable {
	private static final long serialVersionUID = 1L;

	/** 画像フォルダ内のファイル名 */
	private String mImageFolderFileName;
	/** 画像処理用一時ファイルファイル名 */
	private String mTemporaryFileName;

	public ImageFolderFile(String imageFolderFileName){
		mImageFolderFileName = imageFolderFileName;
	}

	@Override
	public String getImageProcFileName(Context context){

		// 元のファイルを一時ファイルにコピーし、そのファイル名を返す
		File tf = FileUtils.getNewTemporaryJpegFile(context);

		// The copy runs only if the temporary file does not exist yet. If the copy fails, null is
		// returned and any earlier temporary name is kept.
		if(!tf.exists()) {
			try {
				FileUtils.copy(new File(mImageFolderFileName), tf);
			} catch (IOException e) {
				// コピーできなかった
				return null;
			}
		}
		
		mTemporaryFileName = tf.toString();

		return mTemporaryFileName;
	}

	@Override
	public String getPrintFileName(){
		return mImageFolderFileName;
	}

	@Override
	public void deleteTemporaryFile() {
		// Only the most recently recorded temporary file is deleted.
		if(mTemporaryFileName == null) {
			// 画像処理アクティビティで使われなかった場合不要
		} else {
	        File ft = new File(mTemporaryFileName);
	        if(ft.exists()) {
	        	ft.delete();
	        }
		}
	}

	@Override
	public boolean needSaveButton() {
		return false;
	}

	@Override
	public boolean doSave(String saveDirName){
		return false;
	}

}
