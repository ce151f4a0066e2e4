/*
 * Robolectric tests for the photo picker. PhotoFolderActivity lists the folders on emulated
 * external storage that hold pictures, ImageSelectActivity lists one folder's pictures, and a tap
 * on a picture opens ImagePreviewActivity. Both screens load in a background thread (the public
 * LoadPhoto field and the private loadThread field), so tests join that thread and drain the main
 * looper before reading views. Grids are measured and laid out by hand so their cells exist.
 * Pictures come from ImagePreviewActivityTest.jpeg. The storage-mounted flag and the
 * thumbnail-source preference are shared state that tests change and then put back.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;


import com.epson.mobilephone.cameracopy.R;

import epson.print.CommonDefine;
import epson.print.ImageItem;
import epson.print.ThumbnailCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhotoFolderActivityTest {
    private final android.content.Context app = RuntimeEnvironment.getApplication();
    /**
     * Root of emulated external storage, where test pictures are written and where folders are
     * searched.
     */
    private final File card = Environment.getExternalStorageDirectory();

    private static void waitFor(Thread t) throws InterruptedException {
        // A null thread means no load was started, as happens when storage is unmounted. The join
        // gives up after ten seconds, and the checks then run on whatever has loaded.
        if (t != null) {
            t.join(10000);
        }
        // Results the loader posts to the main thread only reach the views once the looper is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PhotoFolderActivity startFolders() throws Exception {
        PhotoFolderActivity a = Robolectric.buildActivity(PhotoFolderActivity.class).setup().get();
        waitFor(a.LoadPhoto);
        return a;
    }

    private static ImageSelectActivity loaded(ImageSelectActivity a) throws Exception {
        // The image grid's loader is held in a private field, read here by reflection.
        waitFor((Thread) ReflectionHelpers.getField(a, "loadThread"));
        return a;
    }

    private static GridView grid(android.app.Activity a, int id) {
        GridView g = (GridView) a.findViewById(id);
        // Measures with unspecified specs, then lays out at 480 by 4000 so the grid creates a cell
        // for every item in these tests before children are read.
        g.measure(0, 0);
        g.layout(0, 0, 480, 4000);
        return g;
    }

    @Test
    public void showsImageFoldersWithCountsAndThumbnails() throws Exception {
        ImagePreviewActivityTest.jpeg(new File(card, "DCIM/Camera/a.jpg"), 64, 48);
        ImagePreviewActivityTest.jpeg(new File(card, "DCIM/Camera/b.jpg"), 64, 48);
        ImagePreviewActivityTest.jpeg(new File(card, "Pictures/Docs/c.jpg"), 48, 64);
        // A non-image file, which must not count toward Docs.
        new File(card, "Pictures/Docs/notes.txt").createNewFile();

        PhotoFolderActivity a = startFolders();
        GridView g = grid(a, R.id.grv_list_album);
        // Two folders hold pictures, and Camera comes first with a count of 2.
        assertEquals(2, g.getAdapter().getCount());
        TextView name = (TextView) g.getChildAt(0).findViewById(R.id.tv_album_name);
        TextView count = (TextView) g.getChildAt(0).findViewById(R.id.tv_items_count);
        assertEquals("Camera", name.getText().toString());
        assertEquals("2", count.getText().toString());
        // With two pictures, the second thumbnail slot is filled and the third stays empty.
        assertNotNull(((ImageView) g.getChildAt(0).findViewById(R.id.imv_icon2)).getDrawable());
        assertNull(((ImageView) g.getChildAt(0).findViewById(R.id.imv_icon3)).getDrawable());
        assertEquals("Docs", ((TextView) g.getChildAt(1).findViewById(R.id.tv_album_name)).getText().toString());
    }

    private static void setMounted(boolean mounted) throws Exception {
        // Writes the static flag directly at its offset through Unsafe, so the activity reads the
        // new value on its next start. The change outlives the test, so callers must set it back
        // to true.
        Field f = CommonDefine.class.getDeclaredField("IS_MEDIAMOUNTED");
        Field u = Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Unsafe unsafe = (Unsafe) u.get(null);
        unsafe.putBoolean(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), mounted);
    }

    private static AlertDialog closeDialog(String message) {
        // Checks the latest dialog's message, presses its positive button, and drains the looper
        // so the finish that follows the click has run.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void noPhotosOrNoStorageShowMessageAndClose() throws Exception {
        // Storage holds no pictures, so the no-photo message closes the screen.
        PhotoFolderActivity a = startFolders();
        closeDialog(app.getString(R.string.str_no_photo));
        assertTrue(a.isFinishing());

        setMounted(false);
        try {
            a = startFolders();
            // With storage unmounted, no loader is started at all. The dialog cannot be cancelled,
            // so only its button closes it.
            assertNull(a.LoadPhoto);
            assertFalse(shadowOf(closeDialog(app.getString(R.string.str_no_sdcard))).isCancelable());
            assertTrue(a.isFinishing());
        } finally {
            // Kept in finally, so a failed assertion cannot leave storage unmounted for later
            // tests.
            setMounted(true);
        }
    }

    @Test
    public void thumbnailSourceSwitchIsKeptAndReloads() throws Exception {
        ImagePreviewActivityTest.jpeg(new File(card, "DCIM/Camera/a.jpg"), 640, 480);
        File cache = new File(CommonDefine.THUMBNAIL_FOLDER);
        PhotoFolderActivity a = startFolders();
        assertEquals(1, grid(a, R.id.grv_list_album).getChildCount());
        // The PopupMenu only supplies a real Menu to inflate into; any view works as its anchor.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.back_button)).getMenu();
        a.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.id_toggle_use_mediastorage_thumbnail);
        a.onPrepareOptionsMenu(menu);
        // By default MediaStore thumbnails are used, so the app's own thumbnail folder is empty. A
        // missing folder lists as null and counts as zero.
        assertTrue(item.isChecked());
        String[] cached = cache.list();
        assertEquals(0, cached == null ? 0 : cached.length);

        // Unchecking the toggle starts a new LoadPhoto run that uses thumbnails made by the app.
        a.onOptionsItemSelected(item);
        // the cell showing the recycled thumbnails is gone before the grid draws again
        assertEquals(0, grid(a, R.id.grv_list_album).getChildCount());
        waitFor(a.LoadPhoto);
        a.onPrepareOptionsMenu(menu);
        assertFalse(item.isChecked());
        // The app has now made one thumbnail file for the one picture. The choice is stored as
        // false, and the default of true makes a missing key fail.
        assertEquals(1, cache.list().length);
        assertNotNull(((ImageView) grid(a, R.id.grv_list_album).getChildAt(0).findViewById(R.id.imv_icon1)).getDrawable());
        assertFalse(app.getSharedPreferences("PREFS_PHOTO", 0).getBoolean("USE_MEDIASTORE_THUMBNAIL", true));

        // the image grid reads the kept choice and switches it back
        Intent open = new Intent(app, ImageSelectActivity.class).putExtra("album", new File(card, "DCIM/Camera").getPath())
                .putStringArrayListExtra("imageList", new ArrayList<String>());
        ImageSelectActivity s = loaded(Robolectric.buildActivity(ImageSelectActivity.class, open).setup().get());
        // On start, the image grid takes the stored false into ThumbnailCache's static setting.
        assertFalse(ThumbnailCache.isUseMediaStoreThumbnail());
        // The folder screen's MenuItem carries the toggle id that this screen also handles, so it
        // serves as the click.
        s.onOptionsItemSelected(item);
        loaded(s);
        // The default is false here, so only a stored true passes.
        assertTrue(app.getSharedPreferences("PREFS_PHOTO", 0).getBoolean("USE_MEDIASTORE_THUMBNAIL", false));
    }

    @Test
    public void folderOpensItsImagesNewestFirstAndImageOpensPreview() throws Exception {
        File old = ImagePreviewActivityTest.jpeg(new File(card, "DCIM/Camera/old.jpg"), 64, 48);
        File recent = ImagePreviewActivityTest.jpeg(new File(card, "DCIM/Camera/new.jpg"), 64, 48);
        // old gets the smaller modification time, so new must be listed first.
        old.setLastModified(1000000000000L);
        recent.setLastModified(1500000000000L);
        // A second folder exists, so the click must pick Camera at position 0.
        ImagePreviewActivityTest.jpeg(new File(card, "DCIM/Other/x.jpg"), 64, 48);

        PhotoFolderActivity a = startFolders();
        GridView g = grid(a, R.id.grv_list_album);
        g.performItemClick(g.getChildAt(0), 0, 0);
        // A folder opens the image grid for a result, passing the folder path and its picture
        // count.
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(card, "DCIM/Camera").getPath(), open.getStringExtra("album"));
        assertEquals(2, open.getIntExtra("Number_image", 0));

        ActivityController<ImageSelectActivity> c = Robolectric.buildActivity(ImageSelectActivity.class, open).setup();
        ImageSelectActivity s = loaded(c.get());
        assertEquals("Camera", ((TextView) s.findViewById(R.id.tv_title)).getText().toString());
        GridView images = grid(s, R.id.grv_album_contain);
        assertEquals(2, images.getAdapter().getCount());
        assertEquals(recent.getPath(), ((ImageItem) images.getAdapter().getItem(0)).getPath());
        // Each grid cell is itself an ImageView holding a loaded thumbnail.
        assertNotNull(((ImageView) images.getChildAt(0)).getDrawable());

        // Position 1 is the older picture, which opens the preview with its path.
        images.performItemClick(images.getChildAt(1), 1, 1);
        Intent preview = shadowOf(s).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(old.getPath(), preview.getStringExtra("file_name"));

        s.findViewById(R.id.back_button).performClick();
        assertTrue(s.isFinishing());
        // Back finishes the grid with result code 18 for the folder screen.
        assertEquals(18, shadowOf(s).getResultCode());
    }
}
