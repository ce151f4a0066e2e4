/*
 * Shows the images of one folder as a thumbnail grid and opens any tapped image in
 * ImagePreviewActivity. A list of selected paths comes in with the launching intent and goes back
 * out as the result. onCreate reads the folder and the selection, sizes the grid and starts a
 * worker thread that walks the MediaStore image table, builds a thumbnail for each photo in that
 * folder and hands each item to LoadingHandler, so listImage changes only on the UI thread.
 * stopThread interrupts and joins that worker, recycles the bitmaps and empties the list; it runs
 * on destroy and before the thumbnail-source menu toggle restarts loading.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.epson.mobilephone.cameracopy.R;

import epson.image.epsonImage;
import epson.print.CommonDefine;
import epson.print.ImageItem;
import epson.print.ThumbnailCache;
import epson.print.Util.EPLog;
import epson.print.Util.Photo;
import epson.print.ViewImageAdapder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class ImageSelectActivity extends Activity implements CommonDefine, View.OnClickListener {
    private static final String TAG = "ImageSelectActivity";
    public static final String PATH_SAVE = "path_save";
    /**
     * Message codes for LoadingHandler: UPDATE redraws the grid and ADD_ITEM carries one ImageItem
     * from the loader; the handler has no case for BACKONACTIVITY.
     */
    public final static int UPDATE = 0;
    public final static int BACKONACTIVITY = 1;
    public final static int ADD_ITEM = 2;
    /**
     * Grid items, in the order the loader found them. The adapter reads this same list, so it is
     * added to and cleared only on the UI thread.
     */
    private final List<ImageItem> listImage = new ArrayList<ImageItem>();
    private ViewImageAdapder imageAdapter;
    private GridView grv_image;
    private TextView tv_albumName;
    private File album;
    /**
     * Selected paths, taken from the launching intent's "imageList" extra and replaced by the
     * preview screen's result; an item is marked when its path equals one of these exactly.
     */
    private ArrayList<String> imageList = new ArrayList<String>();
    /**
     * Number of selected paths, set to imageList.size() wherever the list is replaced and to 0
     * wherever it is cleared.
     */
    int count = 0;
    int imageInAlbum = 0;

    ArrayList<String> restore = new ArrayList<String>();

    /**
     * True from just before the loader starts until it has walked the whole cursor or the activity
     * stops.
     */
    boolean runThread_loadImage = false;
    boolean is_mark_all = true;
    boolean is_unMark_all = false;

    private Thread loadThread;

    private epsonImage mEpsonImage = new epsonImage();

    /**
     * -1 matches no display rotation value, so the first focus or configuration change always
     * sizes the title.
     */
    private int oldOrientation = -1;

    /**
     * Built during field initialisation on the UI thread, so every message, including the
     * loader's, is handled on that thread.
     */
    Handler LoadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE:
                    // imageAdapter is null when media was not mounted, yet onResume still sends
                    // UPDATE; the NullPointerException is caught here and closes the activity.
                    try {
                        imageAdapter.notifyDataSetChanged();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        finish();
                    }
                    break;
                // The loader's items join the list here, on the UI thread the adapter reads it on.
                // The grid is refreshed in batches, at 10, 20, 30 items; the UPDATE after the
                // loader's loop covers the remainder.
                case ADD_ITEM:
                    listImage.add((ImageItem) msg.obj);
                    if (listImage.size() % 10 == 0) {
                        imageAdapter.notifyDataSetChanged();
                    }
                    break;
                // Message 4 shows the max_image dialog.
                case 4:
                    viewDiaglog();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);

        // Without mounted media no adapter, grid setup or loader is created; only a dialog whose
        // button closes the screen is shown.
        if (IS_MEDIAMOUNTED) {
            Bundle extras = getIntent().getExtras();
            // The album path must be in the extras: getString returns null for a missing key, and
            // new File(null) throws NullPointerException.
            album = new File(extras.getString("album"));
            imageList = getIntent().getExtras().getStringArrayList("imageList");

            tv_albumName = (TextView) findViewById(R.id.tv_title);
            tv_albumName.setText(album.getName());

            count = imageList.size();
            imageInAlbum = extras.getInt("Number_image");
            imageAdapter = new ViewImageAdapder(this, listImage);
            grv_image = (GridView) findViewById(R.id.grv_album_contain);
            // Larger thumbnails on large displays
            Display dp = getWindowManager().getDefaultDisplay();
            EPLog.i("arai", "dp.w = " + dp.getWidth() + " / dp.h = " + dp.getHeight());
            // Pixel area picks the cell size: 1280x720 gives 921600, at or above 614400, so
            // 150-pixel cells; 800x480 gives 384000, so 96-pixel cells.
            if ((dp.getWidth() * dp.getHeight()) >= 614400) {
                imageAdapter.setImageSize(150, 150);
                grv_image.setColumnWidth(150);
            } else {
                imageAdapter.setImageSize(96, 96);
                grv_image.setColumnWidth(96);
            }
            // The adapter is attached while listImage is still empty; the loader's ADD_ITEM
            // messages fill it.
            grv_image.setAdapter(imageAdapter);
            grv_image.setOnItemClickListener(new OnGridItamClick());

            /* Initialize Thumbnail cache. */
            ThumbnailCache.initThumbnailCache(this);

            // Started only after the cache is initialised, because the loader creates each
            // thumbnail through ThumbnailCache.
            startThread();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.str_no_sdcard)).setCancelable(false)
                    .setPositiveButton(getString(R.string.str_btn_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // set back button click
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Runs LoadImage on a new thread. The flag is set before start() as well, so it is already
     * true when this method returns. A NullPointerException or FileNotFoundException in the
     * loader, or a failure to create or start the thread, closes the activity.
     */
    void startThread() {
        try {
            loadThread = new Thread() {
                public void run() {
                    runThread_loadImage = true;
                    try {
                        LoadImage();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        finish();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            };
            runThread_loadImage = true;
            loadThread.start();

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * Stop thread, clean up bitmaps.
     */
    void stopThread() {
        // Must run on the UI thread, since it recycles and clears the list the adapter reads.
        // interrupt() only sets the flag the loader checks once per cursor row, so join() waits
        // until the row in progress is done and the loop breaks.
        if (loadThread != null) {
            try {
                loadThread.interrupt();
                loadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            loadThread = null;
        }
        // Items the stopped loader handed over but the UI thread has not added yet are dropped.
        LoadingHandler.removeMessages(ADD_ITEM);

        // explicitly recycle bitmap for fast response by GC collection
        for (ImageItem imageItem : listImage) {
            Bitmap bmp = imageItem.getBitmap();
            if (bmp != null) {
                bmp.recycle();
            }
        }
        // Emptied after recycling so the grid never draws a recycled bitmap; the menu toggle sends
        // UPDATE afterwards to redraw the empty grid.
        listImage.clear();
        System.gc();
    }

    /**
     * Walks every external image in MediaStore, newest DATE_MODIFIED first, and keeps rows whose
     * parent directory equals the album path, ignoring case, and that Photo.IsFilePhoto accepts.
     * Each kept row becomes an ImageItem with its thumbnail and a selected flag, sent to the UI
     * thread one at a time, and a final UPDATE follows. An empty image table closes the activity.
     */
    private void LoadImage() throws NullPointerException, FileNotFoundException {
        // The list is changed only on the UI thread, where the adapter reads it.
        LoadingHandler.post(new Runnable() {
            public void run() {
                listImage.clear();
            }
        });
        String NameAlbum = album.getAbsolutePath();
        Cursor cursor;

        String orderBy;
        orderBy = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, orderBy);

        // moveToFirst runs before the count check; with zero rows the do loop is never entered.
        cursor.moveToFirst();
        System.gc();
        if (cursor.getCount() > 0) {
            do {
                // The loop's only exit apart from reaching the end of the cursor.
                if (loadThread.isInterrupted() == true)
                    break;

                Bitmap bm = null;

                String nameImage = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                if (nameImage != null) {
                    // The parent directory is everything before the last slash:
                    // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera", which must equal
                    // the album's absolute path; files in subfolders of the album do not match.
                    int lastSlashPos = nameImage.lastIndexOf("/");
                    if (lastSlashPos == -1) { // no "/" in the path
                        EPLog.w(TAG, "Illegal nameImage = " + nameImage);
                    } else {
                        String subImage = nameImage.substring(0, lastSlashPos);
                        if (subImage.equalsIgnoreCase(NameAlbum) == true)
                            if (Photo.IsFilePhoto(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))) != false) {
                                try {
                                    // If createThumbnail throws IOException, the item is still
                                    // added, with a null bitmap.
                                    bm = ThumbnailCache.createThumbnail(nameImage, getContentResolver(),
                                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // 1 when this path appears in imageList by exact string match,
                                // else 0; a linear scan, so each row costs up to imageList.size()
                                // comparisons.
                                int bSelected = 0;
                                for (int j = 0; j < imageList.size(); ++j) {
                                    if (imageList.get(j).equals(nameImage)) {
                                        bSelected = 1;
                                        break;
                                    }
                                }
                                ImageItem ii = new ImageItem(bm, bSelected, cursor.getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                                // The item goes to the UI thread instead of into listImage here,
                                // because the adapter reads that list on the UI thread.
                                LoadingHandler.obtainMessage(ADD_ITEM, ii).sendToTarget();
                            }
                    }
                }
            } while (cursor.moveToNext());
            // Final redraw for the items after the last multiple of 10. It is also sent when the
            // loop broke on an interrupt, and stopThread removes only ADD_ITEM messages.
            LoadingHandler.sendEmptyMessage(UPDATE);
            runThread_loadImage = false;
            cursor.close();
        } else {
            // No images at all: the cursor is closed and the activity ends.
            cursor.close();
            if (loadThread != null) {
                do {
                    try {
                        loadThread.stop();
                    } catch (Exception e) {
                    }
                } while (Thread.interrupted());
            }
            finish();
        }

    }

    /**
     * Notice dialog whose only button just dismisses it.
     */
    private void viewDiaglog() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.max_image))
                .setNegativeButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    /**
     * Redraws the grid each time the screen comes back, for example from the preview screen.
     */
    protected void onResume() {
        super.onResume();
        LoadingHandler.sendEmptyMessage(UPDATE);
    }

    protected void onStop() {
        super.onStop();
        System.gc();
        // Only clears the flag; the loader itself keeps running until stopThread in onDestroy.
        runThread_loadImage = false;
    }

    protected void onDestroy() {
        EPLog.d(TAG, "onDestroy in");
        // join in stopThread waits for the loader to leave its loop before the bitmaps are
        // recycled and teardown continues.
        stopThread();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back button and the Back key both end here, returning the current selection under
        // "imageList" with result code 18.
        Intent intent = new Intent();
        intent.putStringArrayListExtra("imageList", imageList);
        setResult(18, intent);
        finish();
    }

    /**
     * Reads the count stored under "number_image" in the "strSettingPhotoNumber" preferences, 0
     * when absent; mode 0 is private.
     */
    private int get_count_photo() {
        SharedPreferences settings = getSharedPreferences("strSettingPhotoNumber", 0);
        return settings.getInt("number_image", 0);
    }

    /**
     * Returns {width, height}. A bounds-only decode reads the header without allocating pixels;
     * when the file is missing or the decode reports no size, epsonImage.epsmpGetImageSize2 fills
     * the array instead. A null url shows an error toast and returns {0, 0}.
     */
    private int[] getSizeImage(String url) {
        int[] size = new int[2];

        if (url != null) {
            boolean resultDecode = false;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            File fileChk = new File(url);
            if ((fileChk.exists()) && (fileChk.isFile())) {
                BitmapFactory.decodeFile(url, opts);
                resultDecode = true;
            } else {
                opts.outHeight = 0;
                opts.outWidth = 0;
            }

            if (resultDecode != false && opts.outWidth > 0 && opts.outHeight > 0) {
                // BitmapFactory.decodeFile() works.
                size[0] = opts.outWidth;
                size[1] = opts.outHeight;
            } else {
                // BitmapFactory.decodeFile() not works, call epsonImage
                // interface.
                if (mEpsonImage == null) {
                    mEpsonImage = new epsonImage();
                }
                if (mEpsonImage != null) {
                    mEpsonImage.epsmpGetImageSize2(url, size);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        return size;
    }

    /**
     * The grid position indexes listImage directly, which holds because the adapter shows that
     * same list in order. The tapped path opens in the preview screen with the
     * "pram-sizeset-message-printpreview" extra set to true.
     */
    class OnGridItamClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String fileName = null;

            fileName = listImage.get(position).getPath();

            startImagePreviewActivity(fileName);
        }
    }

    private void startImagePreviewActivity(String fileName) {
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("file_name", fileName);
        intent.putExtra("pram-sizeset-message-printpreview", true);
        startActivity(intent);
    }

    /**
     * Opens only the first selected path; with no selection a toast is shown instead. Reached
     * through onClick for btn_next.
     */
    private void nextActivity() {
        // check image exist
        if (imageList.size() > 0) {
            // use image
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            intent.putExtra("file_name", imageList.get(0));
            startActivity(intent);

        } else {
            // no image
            Toast.makeText(this, getString(R.string.no_image), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 17 is handled, and data must be non-null because imageList is read
        // from it first. Code 18 rebuilds each item's mark from the new list and returns, keeping
        // that selection. Code 22 passes the list back to the caller and finishes. Any other code,
        // and 22 after finishing, falls through to the reset below.
        if (requestCode == 17) {
            imageList = data.getStringArrayListExtra("imageList");
            count = imageList.size();

            switch (resultCode) {
                case 18: {
                    int i;
                    try {
                        // Set image mark
                        for (i = 0; i < listImage.size(); i++)
                            listImage.get(i).setSelected(0);

                        // Example: with imageList ["/a/1.jpg"], only the item whose path equals
                        // "/a/1.jpg" is set to 1; all others stay 0 from the pass above.
                        for (i = 0; i < listImage.size(); i++) {
                            for (int j = 0; j < imageList.size(); ++j) {
                                if (imageList.get(j).equals(listImage.get(i).getPath())) {
                                    listImage.get(i).setSelected(1);
                                    break;
                                }
                            }
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        finish();

                        imageList.clear();
                        count = 0;
                        is_mark_all = true;
                        is_unMark_all = false;
                        for (i = 0; i < listImage.size(); i++)
                            listImage.get(i).setSelected(0);
                    }
                    // Returning here skips the reset below, so the new selection is kept.
                    return;
                }
                case 22: {
                    try {
                        imageList.size();

                        // Result code 18 matches onBackPressed, so the caller gets the same result
                        // either way.
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("imageList", imageList);
                        setResult(18, intent);
                        finish();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        int i;
                        imageList.clear();
                        count = 0;

                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("imageList", imageList);
                        setResult(18, intent);
                        finish();

                        for (i = 0; i < listImage.size(); i++)
                            listImage.get(i).setSelected(0);
                    }
                    break;
                }

                default:
                    break;
            }

            // Reached for code 22 and unknown codes: the selection is emptied, the mark-all flags
            // go back to their start values and every item is unmarked.
            imageList.clear();
            count = 0;
            is_mark_all = true;
            is_unMark_all = false;

            for (int i = 0; i < listImage.size(); i++)
                listImage.get(i).setSelected(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                nextActivity();
                break;

            default:
                break;
        }
    }

    /**
     * Stops at the first item marked 1; an empty list gives false.
     */
    public boolean isAnySelected() {
        boolean anySelected = false;
        Iterator<ImageItem> selectedItor = listImage.iterator();
        while (selectedItor.hasNext()) {
            ImageItem imageItem = selectedItor.next();
            if (imageItem.getSelected() == 1) {
                anySelected = true;
                break;
            }
        }
        return anySelected;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SEARCH) {
            EPLog.e("press key search", "diable hard key search");
            result = true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            result = true;
        }

        return result;
    }

    /**
     * Resizes the title only when the display rotation differs from the last one seen.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getOrientation() != oldOrientation) {
            oldOrientation = display.getOrientation();
            recalcTitleTextSize();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getOrientation() != oldOrientation) {
            oldOrientation = display.getOrientation();
            recalcTitleTextSize();
        }
    }

    /**
     * Shrinks the title until its measured width fits the display width. Each pass scales the size
     * by displayWidth / textWidth and measures again: text 600 px wide at 30 px on a 480 px
     * display becomes 24 px. The size is then capped at the view height minus 20 dp. newTextSize
     * stays 0 when no width shrink happened, so the height cap applies only after one. The title
     * text must be a String for the casts.
     */
    public void recalcTitleTextSize() {
        float newTextSize = 0;
        TextView textView = (TextView) findViewById(R.id.tv_title);
        TextPaint tp = textView.getPaint();
        float textWidth = tp.measureText((String) textView.getText());

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int textViewWidth = disp.getWidth();

        EPLog.d("IprintHome", "textWidth = " + textWidth);
        EPLog.d("IprintHome", "TextViewWidth = " + textViewWidth);

        // Width
        while (textWidth > textViewWidth) {
            float scale = textViewWidth / textWidth;
            newTextSize = textView.getTextSize() * scale;
            EPLog.d("IprintHome", "width: scale = " + scale);
            EPLog.d("IprintHome", "width; newTextSize = " + newTextSize);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            tp.setTextSize(newTextSize);
            textWidth = tp.measureText((String) textView.getText());
        }

        // Height
        final float scale = getResources().getDisplayMetrics().density;
        // 20 dp in pixels, rounded: at density 2 this is 40.5, so a 100 px tall view allows 59.5
        // px.
        float height = textView.getHeight() - (20 * scale + 0.5f);
        if (newTextSize > height) {
            float scale2 = height / newTextSize;
            newTextSize *= scale2;
            EPLog.d("IprintHome", "height: scale = " + scale2);
            EPLog.d("IprintHome", "height: newTextSize = " + newTextSize);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        }

        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.thumbnail_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check mark reflects ThumbnailCache's current source each time the menu opens.
        MenuItem item = menu.findItem(R.id.id_toggle_use_mediastorage_thumbnail);
        item.setChecked(ThumbnailCache.isUseMediaStoreThumbnail());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.id_toggle_use_mediastorage_thumbnail:
                // Stop thumbnail load thread and reload all thumbnail
                stopThread();
                LoadingHandler.sendEmptyMessage(UPDATE); // remove current
                                                         // thumbnail
                ThumbnailCache.toggleUseMediaStoreThumbnail(this);
                startThread();
                break;
            default:
                break;
        }
        return true;
    }

}
