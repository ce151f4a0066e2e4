/*
 * Lists the visible subfolders of the current folder as picker rows and tracks how many levels the
 * user has gone below the root. Each listing clears the ItemData list shared with the adapter and
 * rebuilds it together with mFolderArray, which holds the File for each row at the same index.
 * Below the root, row 0 is a back entry whose File is the current folder itself. After each
 * listing, the folder name view and the menu are switched according to whether the level is zero.
 */
package com.epson.cameracopy.ui;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

class FolderInformation {
	private File mCurrentFolder = null;
	private File[] mFileList = null;
	private ArrayList<File> mFolderArray = null;
	/**
	 * Depth below the root folder, where 0 is the root and has no back row; each step into a
	 * folder adds one and each back tap subtracts one.
	 */
	private int mLevel = 0;
	private CurrentFolderName mCurrentFolderName = null;
	private MenuControl mMenuControl = null;
	private int mSelectedPosition = -1;

    /*
     * リストビューデータ用
     */
	private ArrayList<ItemData> mItemDataList = null;
	private ItemDataAdapter     mItemDataAdapter = null;

	private static int DIRECTION_REVERS = -1;
	private static int DIRECTION_CURRENT = 0;
	private static int DIRECTION_FORWARD = 1;

    FolderInformation(String root, int level, 
			ItemDataAdapter itemDataAdapter, ArrayList<ItemData> itemDataList,
			CurrentFolderName currentFolderName, MenuControl menuControl) {
		init(root, level,itemDataAdapter, itemDataList, currentFolderName, menuControl);
    }

    private void init(String root, int level, 
			ItemDataAdapter itemDataAdapter, ArrayList<ItemData> itemDataList,
			CurrentFolderName currentFolderName, MenuControl menuControl) {

		mCurrentFolder = new File(root);
		mItemDataList = itemDataList;
		mItemDataAdapter = itemDataAdapter;
		mLevel = level;
		mCurrentFolderName = currentFolderName;
		mMenuControl = menuControl;

	}

	public void UpdateFolder(){
		UpdateFolder(0, DIRECTION_CURRENT);
	}

    /**
     * 1つフォルダ階層を上がる、または下がる。
     * @param position 選択されたリストの位置
     * @return 移動後の階層
     */
	public int UpdateFolder(int position){
		// Example: at level 1 the rows are back, A, B; tapping row 0 lists the parent at level 0,
		// while tapping row 1 lists A at level 2.
		if(IsFolder(position)) {
	        UpdateFolder(position, DIRECTION_FORWARD);
		} else {
			UpdateFolder(position, DIRECTION_REVERS);
		}
		// Makes the list view redraw from the rebuilt item list.
		mItemDataAdapter.notifyDataSetInvalidated();

		return mLevel;
	}

	// 普通に選択を判断しようとすると、最上位ではposition=0でもフォルダと選択されてしまうので
	// mLevelも見てフォルダ選択かどうかを判断する
	public boolean IsFolder(int position) {
		return ((position != 0) || (mLevel == 0));
	}

	public void SetSelectedPosition(int position) {
		mSelectedPosition = position;
	}
	public boolean IsFolder() {
		return ((mSelectedPosition != 0) || (mLevel == 0));
	}
	public File GetCurrentFolder() {
		return mCurrentFolder;
	}

	private void UpdateFolder(int position, int direction){
	
		if(direction == DIRECTION_REVERS) {
			mLevel--;
			// Row 0 of mFolderArray holds the current folder (the back row), so its parent is the
			// folder one level up.
			GetFolder(mFolderArray.get(position).getParentFile());
		} else if(direction == DIRECTION_FORWARD) {
			mLevel++;
			GetFolder(mFolderArray.get(position));
		} else {
			GetFolder(mCurrentFolder);
		}
	}


	private void GetFolder(File folder) {

		mItemDataList.clear();
		mCurrentFolder = folder;
		mFolderArray = new ArrayList<File>();

		// 1階層目以外では戻る項目をリストに追加
		if(mLevel != 0) {
            ItemData object = new ItemData(null);
			mItemDataList.add(object);
			// Giving the back row a File keeps indexes in mFolderArray aligned with rows in
			// mItemDataList.
			mFolderArray.add(mCurrentFolder);
	    }
		// フォルダのみをmFileList内に保持
		mFileList = mCurrentFolder.listFiles(new DirectoryFileFilter());
		// A folder below the root that cannot be listed (unreadable, or removed meanwhile) shows
		// only the back row. At the root the sort still throws, which FolderSelectActivity reports
		// as an error.
		if(mFileList == null && mLevel != 0) {
			mFileList = new File[0];
		}
		// Orders names ignoring case, so "apple" sorts before "Banana" even though a plain
		// comparison puts uppercase first.
		Arrays.sort(mFileList, new FileNameSort());
	    if(mFileList != null) {
    		for (int i = 0; i < mFileList.length; ++i) {
                ItemData object = new ItemData(mFileList[i].getName());
    			mItemDataList.add(object);
    			mFolderArray.add(mFileList[i]);
		    }
	    }
		if(mCurrentFolderName != null){
			mCurrentFolderName.SetFile(mCurrentFolder);
			if(mLevel != 0) {
				mCurrentFolderName.Show(true);
			} else {
				mCurrentFolderName.Show(false);
			}
		}
		
		if(mMenuControl != null) {
			if(mLevel != 0) {
				mMenuControl.ChangeMenu(1);
			} else {
				mMenuControl.ChangeMenu(0);
			}
		}
	}


	private class DirectoryFileFilter implements FileFilter{

		public boolean accept(File pathname) {
			// Plain files and hidden folders never become rows.
			return (pathname.isDirectory() && !pathname.isHidden());
		}
	}

	private class FileNameSort implements Comparator<File> {

		public int compare(File src, File target) {
			int diff = src.getName().compareToIgnoreCase(target.getName());
			return diff;
		}
	}

}
