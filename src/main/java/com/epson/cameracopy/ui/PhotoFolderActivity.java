/*
 * Shows the image folders found in the MediaStore as a grid of album cells, each with up to four
 * thumbnails, and opens an image picker for the folder the user taps. onCreate sets up the grid
 * over ListFolder and starts a worker thread kept in LoadPhoto. The worker scans MediaStore rows
 * into one FolderPhoto per folder with its image count, then for each folder posts UPDATE_DATA so
 * the UI thread appends it, and builds its thumbnails, which reach the visible cell through
 * UPDATE_THUMBNAIL. ListFolder is changed only on the UI thread, inside LoadPhotoHandler and
 * stopThread, and stopThread runs before the list is rebuilt or the activity is destroyed. The
 * picker's returned image list is kept and handed to the next picker, while back navigation wipes
 * two preference files.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.epson.mobilephone.cameracopy.R;

import epson.print.CommonDefine;
import epson.print.ThumbnailCache;
import epson.print.Util.EPLog;
import epson.print.Util.FolderPhoto;
import epson.print.Util.Photo;
import epson.print.Util.Utils;
import epson.print.ui.ListAlbumAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing CommonDefine makes its constants, such as DEFAULT_DIR, usable here without
 * qualification.
 */
public class PhotoFolderActivity extends Activity implements CommonDefine {

    /**
     * Name of the preference file that clear_shareference wipes on back navigation.
     */
    public static final String PREFS_NAME_PATH = "path_photo";
    protected static final String TAG = "PhotoFolderActivity";

    /**
     * Backing list of the grid adapter, in the order the scan met each folder; the worker threads
     * never change it directly.
     */
    List<FolderPhoto> ListFolder = new ArrayList<FolderPhoto>();
    /**
     * Selection last returned by ImageSelectActivity under request code 17; it starts empty and is
     * passed back on every grid tap.
     */
    ArrayList<String> imageList = new ArrayList<String>();

    GridView gvFolderPhoto;
    ProgressDialog mdialog;
    ProgressBar progressBar;

    /**
     * The current worker: first the scan from startThread, later possibly an onResume retry; its
     * loops stop when it is interrupted.
     */
    Thread LoadPhoto;
    ListAlbumAdapter listAlbumAdapter;

    /**
     * Message codes for LoadPhotoHandler; FINISH is sent once per folder but the handler ignores
     * it.
     */
    public static final int UPDATE_DATA = 0;
    public static final int FINISH = 1;
    public static final int NOIMAGE = 2;
    public static final int UPDATE_THUMBNAIL = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_folder);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        mdialog = new ProgressDialog(this);

        gvFolderPhoto = (GridView) findViewById(R.id.grv_list_album);
        // The adapter wraps ListFolder itself, so each notifyDataSetChanged after an add or clear
        // shows the new contents.
        listAlbumAdapter = new ListAlbumAdapter(PhotoFolderActivity.this,
                ListFolder);
        gvFolderPhoto.setAdapter(listAlbumAdapter);
        gvFolderPhoto.setOnItemClickListener(new OnGridItemClick());
        // The thumbnail folder and cache are prepared before the worker starts, since the worker
        // creates thumbnails right away.
        initThumbnailCache();
        startThread();

        findViewById(R.id.back_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
    }

    private void initThumbnailCache() {
        // The key is written as true only when absent, so a value stored through the menu toggle
        // survives later launches.
        SharedPreferences prefs = getSharedPreferences("PREFS_PHOTO", 0);
        if (!prefs.contains("USE_MEDIASTORE_THUMBNAIL")) {
            prefs.edit().putBoolean("USE_MEDIASTORE_THUMBNAIL", true).commit();
        }

        Utils utils = new Utils();
        utils.createTempFolder(CommonDefine.THUMBNAIL_FOLDER);

        ThumbnailCache.initThumbnailCache(this);
    }

    void startThread() {

        // Without mounted media no worker is started; error_message(1) shows a dialog that can
        // only close the activity.
        if (CommonDefine.IS_MEDIAMOUNTED) {
            EPLog.v("sdcard", " " + DEFAULT_DIR);
            try {
                // The broadcast asks for a media rescan of DEFAULT_DIR; if the platform refuses it
                // with SecurityException, loading still goes on.
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://"
                            + CommonDefine.DEFAULT_DIR)));
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // Any NullPointerException, FileNotFoundException or IllegalStateException that
            // escapes the scan ends the activity from the worker thread.
            LoadPhoto = new Thread(new Runnable() {
                @Override
                public void run() {
                    EPLog.v("run", "thread");
                    try {
                        getListFolder();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        finish();
                    } catch (FileNotFoundException exx) {
                        exx.printStackTrace();
                        finish();
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        finish();
                    }
                }
            });
            try {
                LoadPhoto.start();
            } catch (IllegalThreadStateException e) {
                LoadPhoto.stop();
            }
        } else {
            error_message(1);
        }

    }

    /**
     * Interrupt and join come first, so the worker has stopped making thumbnails for ListFolder
     * before its bitmaps are recycled and the list is cleared. The loops poll isInterrupted, so join
     * waits on the UI thread for the current step, such as one thumbnail, to finish.
     */
    void stopThread() {
        if (LoadPhoto != null) {
            try {
                LoadPhoto.interrupt();
                LoadPhoto.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LoadPhoto = null;
        }
        // Folders the stopped worker handed over but the UI thread has not added yet are dropped.
        LoadPhotoHandler.removeMessages(UPDATE_DATA);

        for (FolderPhoto imageItem : ListFolder) {
            Bitmap[] bmpArray = imageItem.getMb();
            if (bmpArray != null) {
                for (Bitmap bmp : bmpArray) {
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }
            }
        }

        ListFolder.clear();
        // Visible cells drop the recycled thumbnails before the grid draws again.
        listAlbumAdapter.notifyDataSetChanged();
        System.gc();
    }

    /**
     * Only codes 1 (no storage) and 3 (no photos) show a dialog, and both dialogs close the
     * activity when dismissed; any other code does nothing.
     */
    private void error_message(int i) {
        switch (i) {
        case 1:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Code 1 cannot be cancelled, so the close button is the only way out; the code 3
            // dialog can also be cancelled, which leaves the activity open.
            builder.setMessage(getString(R.string.str_no_sdcard))
                    .setTitle(R.string.unknow_error_title)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.str_btn_close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    PhotoFolderActivity.this.finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            break;
        case 3:
            AlertDialog.Builder noPhotoBuilder = new AlertDialog.Builder(this);
            noPhotoBuilder.setMessage(getString(R.string.str_no_photo));
            noPhotoBuilder.setTitle(R.string.unknow_error_title);
            noPhotoBuilder.setPositiveButton(getString(R.string.str_btn_close),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhotoFolderActivity.this.finish();

                }
            });
            noPhotoBuilder.create().show();
            break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EPLog.d(TAG, "onDestroy in");
        // The worker is stopped and all thumbnails freed before the activity goes away.
        stopThread();
        super.onDestroy();
    }

    /**
     * Opens ImageSelectActivity for the tapped folder with its path, its image count and the
     * current selection; request code 17 is the one onActivityResult checks.
     */
    class OnGridItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            int numberImage;
            // The position indexes ListFolder directly, which holds because the adapter is built
            // on that same list.
            String albumView = ListFolder.get(position).getFolPath();
            numberImage = ListFolder.get(position).getCount();
            Intent intent = new Intent(PhotoFolderActivity.this,
                    ImageSelectActivity.class);
            intent.putExtra("album", albumView);
            intent.putExtra("Number_image", numberImage);
            intent.putStringArrayListExtra("imageList",
                    imageList);

            intent.setAction("android.intent.action.VIEW");
            startActivityForResult(intent, 17);
        }

    }

    /* フォルダ内の画像のサムネイルをMediaStoreから作成 */
    private void loadImageThumbnail(final FolderPhoto mfb)
            throws NullPointerException, FileNotFoundException,
            IllegalStateException, CursorIndexOutOfBoundsException,
            StaleDataException {
        // Each folder cell shows at most four images, so only that many paths and ids are fetched.
        final int numImage = 4;

        ArrayList<String> stringImage = Photo.getStringImage(mfb.getFolPath(),
                numImage);
        ArrayList<Long> idImage = Photo.getIdImage(mfb.getFolPath(), this,
                numImage);

        Bitmap[] mbm = new Bitmap[numImage];

        // Paths and ids are paired by index, so stringImage must hold at least as many entries as
        // idImage. A thumbnail that fails with IOException or comes back null leaves its slot
        // null; a folder with two images gives an array of two bitmaps and two nulls.
        for (int i = 0; i < idImage.size(); i++) {
            Bitmap bitmap = null;
            try {
                bitmap = ThumbnailCache.createThumbnail(stringImage.get(i),
                        getContentResolver(), idImage.get(i));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                mbm[i] = bitmap;
            }
        }
        // The array is set even when every slot is null, so the onResume retry, which only looks
        // for a missing array, will not try this folder again.
        mfb.setMb(mbm);

        // The same FolderPhoto is sent to the UI thread, where the grid finds its cell by that
        // object as the view tag.
        final Message msg = LoadPhotoHandler.obtainMessage(UPDATE_THUMBNAIL, mfb);
        LoadPhotoHandler.sendMessage(msg);
    }

    private void getListFolder() throws NullPointerException,
            FileNotFoundException, IllegalStateException {

        // When the MediaStore query returns no cursor, this is null; the size check then throws
        // NullPointerException, which the worker's run method answers by finishing the activity.
        final List<FolderPhoto> listFl = getAlbumImage();

        if (listFl.size() > 0) {
            // The scan stops between folders once the worker is interrupted, which is what
            // stopThread relies on.
            for (int i = 0; i < listFl.size() && !LoadPhoto.isInterrupted(); i++) {
                try {
                    FolderPhoto fp = listFl.get(i);
                    if (fp != null) {
                        LoadPhotoHandler.sendEmptyMessage(FINISH);
                        // Only folders with at least one image become cells. UPDATE_DATA adds the
                        // folder on the UI thread, where the adapter reads the list; the first one
                        // also hides the progress bar.
                        if (fp.getCount() > 0) {
                            LoadPhotoHandler.obtainMessage(UPDATE_DATA, fp).sendToTarget();

                            try {
                                loadImageThumbnail(fp);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (CursorIndexOutOfBoundsException e) {
                                EPLog.v("CursorIndexOutOfBoundsException",
                                        "CursorIndexOutOfBoundsException");
                            } catch (StaleDataException dex) {
                                dex.printStackTrace();
                                dex.printStackTrace();
                                // Stale cursor data restarts the activity. Suppressing the
                                // transition on both finish and start, plus the no-animation flag,
                                // keeps the restart from being seen. The new copy loads all
                                // folders, so this one stops loading.
                                final Intent intent = getIntent();
                                overridePendingTransition(0, 0);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                finish();
                                overridePendingTransition(0, 0);
                                startActivity(intent);
                                return;
                            }
                        }
                    }
                } catch (StringIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                    try {
                        LoadPhoto.stop();
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        finish();
                    } catch (SecurityException se) {
                        se.printStackTrace();
                        finish();
                    }
                }
            }
        } else {
            // An empty scan result shows the no-photo dialog, which closes the activity.
            LoadPhotoHandler.sendEmptyMessage(NOIMAGE);
        }

    }

    /**
     * Created while the activity is being built on the main thread, so every message is handled on
     * the UI thread, where the grid and ListFolder may be touched.
     */
    Handler LoadPhotoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_DATA:
                ListFolder.add((FolderPhoto) msg.obj);
                listAlbumAdapter.notifyDataSetChanged();
                showProgressBar(View.GONE);
                break;
            case FINISH:
                break;
            case UPDATE_THUMBNAIL:
                FolderPhoto mfb = (FolderPhoto) msg.obj;

                // Only a cell currently on screen carries this FolderPhoto as its tag; if it is
                // scrolled away nothing is drawn here, and the adapter reads the bitmaps from the
                // list when the cell is shown again.
                View target = gvFolderPhoto.findViewWithTag(mfb);
                if (target != null) {
                    listAlbumAdapter.updateBitmap(target, mfb);
                }
                break;
            case NOIMAGE:
                error_message(3);
                break;

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        EPLog.v("call", "onResume");
        try {
            // LoadPhoto is null when media was not mounted or after stopThread, and then no retry
            // is started.
            if (LoadPhoto != null) {
                EPLog.v("call", "onResume" + LoadPhoto.getState());
                // Once the first load has finished, returning to the activity retries thumbnails
                // for any folder whose bitmap array was never set. While the first load or an
                // earlier retry is still running, this step is skipped. The retry works on a copy
                // of the list and is kept in LoadPhoto, so stopThread stops it too.
                if (LoadPhoto.getState().equals(Thread.State.TERMINATED)) {
                    final List<FolderPhoto> folders = new ArrayList<FolderPhoto>(ListFolder);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < folders.size() && !LoadPhoto.isInterrupted(); i++) {
                                if (folders.get(i).getMb() == null) {
                                    try {
                                        loadImageThumbnail(folders.get(i));
                                    } catch (CursorIndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (StaleDataException dex) {
                                        dex.printStackTrace();
                                        final Intent intent = getIntent();
                                        overridePendingTransition(0, 0);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        finish();
                                        overridePendingTransition(0, 0);
                                        startActivity(intent);
                                        return;
                                    }
                                }
                            }
                        }
                    };
                    LoadPhoto = new Thread(r);
                    LoadPhoto.start();
                }
            }
        } catch (NullPointerException e) {
            finish();
        }

    }

    /**
     * Takes a View visibility constant; the first folder added calls it with GONE.
     */
    public void showProgressBar(int value) {
        progressBar.setVisibility(value);
    }

    private void clear_shareference() {
        // Removes every entry in the path_photo preference file, not one key.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME_PATH,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();

        edit.clear();
        edit.commit();
    }

    private void clear_savePath_settingPhoto() {
        // Removes every entry in the strSettingPhoto preference file.
        SharedPreferences settings = getSharedPreferences("strSettingPhoto",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Both files are wiped before the default back handling closes the activity.
        clear_shareference();
        clear_savePath_settingPhoto();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is swallowed on key down, back is routed to onBackPressed so the
        // preferences are cleared, and every other key returns false for default handling.
        if (((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_SEARCH))) {
            EPLog.e("key search", "diable");
            return true;
        } else if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /* フォルダをスキャン */
    private List<FolderPhoto> getAlbumImage() throws IllegalStateException,
            NullPointerException, FileNotFoundException {
        List<FolderPhoto> list = null;
        List<FolderPhoto> lf = new ArrayList<FolderPhoto>();
        // Each new folder starts with a count of one; later images of the same folder raise it by
        // one.
        int count = 1;
        String namefile;
        String nameFolder;
        Cursor cursor;
        cursor = getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
        null);
        if (cursor != null) {
            // Moving to the first row before the count check keeps an empty cursor from being
            // read.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    // An interrupt ends the scan early and returns only the folders found so far.
                    if (!LoadPhoto.isInterrupted()) {
                        namefile = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        // A row counts only when Photo.IsFilePhoto accepts its path and the file
                        // still exists on disk.
                        if (Photo.IsFilePhoto(namefile)) {
                            if ((new File(namefile)).exists()) {
                                // The folder path is everything before the last slash and the
                                // display name is everything after the folder's own last slash, so
                                // /sdcard/DCIM/Camera/a.jpg gives folder /sdcard/DCIM/Camera named
                                // Camera.
                                nameFolder = namefile.substring(0, namefile
                                        .lastIndexOf("/"));
                                FolderPhoto fob = new FolderPhoto(count,
                                        nameFolder, nameFolder
                                                .substring(nameFolder
                                                        .lastIndexOf("/") + 1));
                                // An earlier entry for the same folder is found through
                                // FolderPhoto's equals; it is replaced by the new object carrying
                                // the old count plus one, so three images in one folder leave a
                                // single entry with count 3 at the folder's first position.
                                if (lf.indexOf(fob) != -1) {
                                    fob.setCount(lf.get(lf.indexOf(fob))
                                            .getCount() + 1);
                                    lf.set(lf.indexOf(fob), fob);
                                } else {
                                    lf.add(fob);
                                }
                            }
                        }
                    } else {
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            list = lf;
        }
        // Null only when the query returned no cursor; otherwise a list, possibly empty.
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data keeps the previous selection.
        if (requestCode == 17) {
            if (data != null) {
                imageList = data.getStringArrayListExtra("imageList");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.thumbnail_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.id_toggle_use_mediastorage_thumbnail);
        // The check mark is refreshed from ThumbnailCache each time the menu opens, so it shows
        // the current thumbnail source.
        item.setChecked(ThumbnailCache.isUseMediaStoreThumbnail());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case R.id.id_toggle_use_mediastorage_thumbnail:
            // Stopping first frees the old thumbnails and empties the grid, so restarting rescans
            // every folder and builds its thumbnails with the new setting.
            stopThread();
            ThumbnailCache.toggleUseMediaStoreThumbnail(this);
            startThread();
            break;
        default:
            break;
        }

        return true;
    }
}
