/*
 * Shows a folder picker that starts at external storage and returns the chosen folder's path to
 * the caller. onCreate builds the adapter and list view in code and hands them to
 * FolderInformation, which refills the rows each time one is tapped. The OK button sends the
 * current folder's absolute path under the "SELECT_Folder" extra with RESULT_OK. The back button
 * finishes without setting a result. A NullPointerException during the first listing ends the
 * activity with result code 1.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

import java.io.File;
import java.util.ArrayList;

/**
 * フォルダ選択画面を担当するActivity
 */

public class FolderSelectActivity extends FragmentActivity implements View.OnClickListener {

	private String mRootFolder = null;
	private ListView mListView = null;
	private FolderInformation mFolderInformation = null;
	private LinearLayout mFolderSelectBase = null;
	private LinearLayout mFolderSelectCurrent = null;
	private TextView mFolderSelectText = null;
	private MenuControl mMenuControl = null;
	private ArrayList<ItemData> mItemDataList = null;
	private ItemDataAdapter mItemDataAdapter = null;

	private Button mBackButton;
	private Button mOkButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_folder_select);

		initTitleBarButton();

    	// With this flag false, the long-click listener and context menu below are not registered,
    	// so the context menu methods are not reached from this list.
    	boolean bUseContextMenu = false;

		mFolderSelectBase = (LinearLayout)findViewById(R.id.folder_select_base);
		mFolderSelectCurrent = (LinearLayout)findViewById(R.id.folder_select_current);
		mFolderSelectText = (TextView)findViewById(R.id.folder_select_text);

		mMenuControl = new MenuControl(this, 1);

        // This path is level 0; the user cannot go above it because the root listing has no back
        // row.
        mRootFolder = Environment.getExternalStorageDirectory().getAbsolutePath();

		mItemDataList = new ArrayList<ItemData>();
		// The adapter and FolderInformation share this same list object, so rows rebuilt by
		// FolderInformation show up in the adapter.
		mItemDataAdapter = new ItemDataAdapter (this, 0, mItemDataList);

        mListView = new ListView(this);
        mListView.setAdapter(mItemDataAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // FolderInformation decides from the position and current level whether to enter a
                // folder or go back up.
                mFolderInformation.UpdateFolder(position);
            }
        });

        if(bUseContextMenu) {
	        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            @Override
	            public boolean onItemLongClick(AdapterView<?> parent, View list, int position, long id) {
					// Stores the pressed row for onCreateContextMenu; returning false lets the
					// long press go on to open the context menu.
					mFolderInformation.SetSelectedPosition(position);

					return false;
	            }
	        });
		    registerForContextMenu(mListView);
		}
	    mFolderSelectBase.addView(mListView);

	    try{
		    CurrentFolderName currentFolderName 
	    		= new CurrentFolderName(mFolderSelectCurrent, mFolderSelectText);
		    mFolderInformation = new FolderInformation(mRootFolder, 0, mItemDataAdapter, mItemDataList, currentFolderName, mMenuControl);
		    mFolderInformation.UpdateFolder();
	    } catch(NullPointerException ne) {
            // Result code 1 tells the caller the folder list could not be set up, and the activity
            // closes without showing it.
            this.setResult(1, null);
            finish();
	    }
	}

    private void initTitleBarButton() {
    	// タイトル上にある戻るボタン
        mBackButton = (Button)findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });

        // タイトル上にあるokボタン
        mOkButton = (Button)findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionbarMenuidOkClicked(null);
			}
        });
    }

    /**
     * メニューの表示状況に応じてタイトルバーのボタンの表示を切り替え
     */
    void changeTitleButtonVisibility(int menuNumber) {

        assert((menuNumber == 1) || (menuNumber == 0));

        switch (menuNumber) {
	        case 0:
	            // INVISIBLE hides the button but keeps its space, so the title bar layout does not
	            // shift.
	            mOkButton.setVisibility(View.INVISIBLE);
	            break;
	
	        case 1:
	            mOkButton.setVisibility(View.VISIBLE);
	            break;

	        default:
	            break;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenuControl.CreateMenu(menu);
		return true;
	}
	 
	/**
	 * The view argument is not read, which is why the OK button can pass null.
	 */
	public void onActionbarMenuidOkClicked(View view) {
		File currentFolder = mFolderInformation.GetCurrentFolder();
		Intent intent = new Intent();
		intent.putExtra("SELECT_Folder", currentFolder.getAbsolutePath());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	public void onActionbarMenuNewClicked(View view) {
	}

	@Override
	public void onClick(View v) {
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		ListView listView = (ListView)v;

		// Items are added only when the long-pressed row is a folder, so the back row below the
		// root gets none.
		if(mFolderInformation.IsFolder()) {
			menu.add(0, 0, 0, "選択");
			menu.add(0, 1, 0, "削除");
		}
	}


	/** コンテキストメニューをクリックした時の動作 */
	public boolean onContextItemSelected(MenuItem item) {
		
		// The id is read but not acted on; returning true marks the selection as handled.
		item.getItemId();
		return true;
    }
}
