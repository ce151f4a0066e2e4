package com.epson.cameracopy.ui;

import android.view.Menu;
import android.view.MenuInflater;

class MenuControl {

    // Set Menu
    static final int MENU_HIDE = 0; // disable all buttons
    /**
     * Flags are bits and may be combined: MENU_OK_NEW is 3 and MENU_OK_CANCEL is 4.
     */
    static final int MENU_OK = 1 << 0; // enable: back [ok]
    static final int MENU_NEW = 1 << 1; // enable: back [+]
    static final int MENU_OK_NEW = MENU_OK | MENU_NEW; // enable: back [ok]
                                                       // [+]
    static final int MENU_OK_CANCEL = 1 << 2; // enable: [cancel] [ok]

    private final FolderSelectActivity mActivity;
    private final MenuInflater mMenuInflater;
    /**
     * Holds the default from the constructor; ChangeMenu does not update it.
     */
    private int mMenuMode = -1;

    MenuControl(FolderSelectActivity activity, int defaultMenu) {
        mActivity = activity;
        mMenuInflater = mActivity.getMenuInflater();

        mMenuMode = defaultMenu;
    }

    public void CreateMenu(Menu menu) {
        // Nothing to do
    }

    /**
     * Delegates button visibility to the activity, passing the flag value as given.
     */
    public void ChangeMenu(int changeMenu) {
        mActivity.changeTitleButtonVisibility(changeMenu);

    }
}
