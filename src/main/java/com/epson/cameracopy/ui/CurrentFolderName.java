/*
 * Wraps a folder-name row: it shows a name in the text view, remembers the File last set, and
 * toggles the row's visibility.
 */
package com.epson.cameracopy.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

class CurrentFolderName {
	LinearLayout mFolderSelectCurrent = null;
	TextView mFolderSelectText = null;
	File mFolderSelectFile = null;

	CurrentFolderName(LinearLayout mFolderSelectCurrent, TextView mFolderSelectText) {
		this.mFolderSelectCurrent = mFolderSelectCurrent;
		this.mFolderSelectText = mFolderSelectText;
	}

	/**
	 * Changes only the label; GetFile still returns the last File passed to SetFile.
	 */
	public void SetText(String string) {
			mFolderSelectText.setText(string);
	}
	
	public void SetFile(File file) {
		mFolderSelectFile = file;
		mFolderSelectText.setText(mFolderSelectFile.getName());
	}

	public void Show(boolean bShow) {
		if(bShow){
			mFolderSelectCurrent.setVisibility(View.VISIBLE);
		}
		else{
			// GONE also removes the row from layout, unlike INVISIBLE.
			mFolderSelectCurrent.setVisibility(View.GONE);
		}
	}
	
	public File GetFile(){
		return mFolderSelectFile;
	}
}
