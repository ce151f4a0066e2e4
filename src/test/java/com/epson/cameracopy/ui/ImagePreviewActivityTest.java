/*
 * Robolectric tests for ImagePreviewActivity in its two launch modes: a "file_name" path extra for
 * a picture already on storage, and a "camera-file" CameraFile for a fresh capture held in a
 * temporary file. Each test builds the activity from fileIntent or cameraIntent and clicks its
 * buttons. It then checks the started intents, the dialogs, the files on emulated external storage
 * and the preview's bitmap. The CameraPreviewControl singleton is cleared before each test, so a
 * save folder set in one test cannot reach the next. jpeg is also used by PhotoFolderActivityTest
 * to put pictures on storage.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.widget.Button;


import com.epson.cameracopy.device.CameraFile;
import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.mobilephone.cameracopy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {
    private final android.content.Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetSingletons() {
        // Setting the static instance to null makes the next getInstance build one with default
        // settings. The save test points the save folder at a file, and that setting would
        // otherwise carry over.
        ReflectionHelpers.setStaticField(CameraPreviewControl.class, "sCameraPreviewControl", null);
    }

    /**
     * Writes a black w by h JPEG (a new TYPE_INT_RGB image is zero-filled) and returns the same
     * file, so calls can be chained.
     */
    static File jpeg(File file, int w, int h) throws Exception {
        // ImageIO.write does not create folders, so the parent folders are made first.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private Intent fileIntent(File f) {
        // Existing-picture mode: there is no CameraFile, and the tests show the save button starts
        // disabled.
        return new Intent(app, ImagePreviewActivity.class).putExtra("file_name", f.getPath());
    }

    private Intent cameraIntent(File f) {
        // Capture mode: the CameraFile carries a timestamp and the temporary path. In this mode
        // the save button starts enabled and going back deletes the file.
        return new Intent(app, ImagePreviewActivity.class)
                .putExtra("camera-file", new CameraFile(new Date(), f.getPath()));
    }

    private static ScannedPageImageView preview(Activity a) {
        return (ScannedPageImageView) a.findViewById(R.id.preview_view);
    }

    private static String dialogMessage() {
        // Runs queued main-looper work first, so a dialog posted after a click is really shown. If
        // no AlertDialog was shown, the next lines throw instead of failing an assertion.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void showsPictureTurnedByExifAndClosesOnBadExtras() throws Exception {
        File f = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"), 2400, 1600);
        ExifInterface exif = new ExifInterface(f.getPath());
        // The tag says the picture must be turned 90 degrees to display upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Activity a = Robolectric.buildActivity(ImagePreviewActivity.class, fileIntent(f)).setup().get();
        Bitmap b = preview(a).getBitmap();
        // The 2400x1600 file is decoded at half size, 1200x800, and the bitmap itself is not
        // turned. The EXIF turn is kept separately as the view's mRotate of 90.
        assertEquals(1200, b.getWidth());
        assertEquals(800, b.getHeight());
        assertEquals(90f, (Float) ReflectionHelpers.getField(preview(a), "mRotate"), 0f);
        // A picture already on storage starts with saving off, and a valid launch must not finish.
        assertFalse(((Button) a.findViewById(R.id.save_button)).isEnabled());
        assertFalse(a.isFinishing());

        // Each bad launch finishes at once: both extras together, neither extra, and a CameraFile
        // whose file does not exist.
        Intent both = cameraIntent(f).putExtra("file_name", f.getPath());
        assertTrue(Robolectric.buildActivity(ImagePreviewActivity.class, both).setup().get().isFinishing());
        Intent none = new Intent(app, ImagePreviewActivity.class);
        assertTrue(Robolectric.buildActivity(ImagePreviewActivity.class, none).setup().get().isFinishing());
        Intent gone = cameraIntent(new File(app.getCacheDir(), "missing.jpg"));
        assertTrue(Robolectric.buildActivity(ImagePreviewActivity.class, gone).setup().get().isFinishing());
    }

    @Test
    public void saveMovesCameraPictureIntoSaveFolderAndReportsFailure() throws Exception {
        File temp = jpeg(new File(app.getCacheDir(), "cam.jpg"), 40, 30);
        Activity a = Robolectric.buildActivity(ImagePreviewActivity.class, cameraIntent(temp)).setup().get();
        Button save = (Button) a.findViewById(R.id.save_button);
        assertTrue(save.isEnabled());
        save.performClick();

        // The confirmation names the save folder, which after the singleton reset is the default
        // one under external storage.
        assertTrue(dialogMessage().contains("EpsonCameraCapture"));
        File dir = new File(Environment.getExternalStorageDirectory(), "EpsonCameraCapture");
        String[] names = dir.list();
        assertEquals(1, names.length);
        // Exactly one file must exist, named twelve digits then _00.jpg. On failure the assertion
        // message shows the actual name.
        assertTrue(names[0], names[0].matches("\\d{12}_00\\.jpg"));
        // The temporary file is moved, not copied, and the button turns off so the same capture
        // cannot be saved twice.
        assertFalse(temp.exists());
        assertFalse(save.isEnabled());
        // The saved path must also be registered with MediaStore: a query on the DATA column for
        // that path returns one row.
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[] { new File(dir, names[0]).getPath() }, null);
        assertEquals(1, c.getCount());
        c.close();

        // a plain file where the folder should be: the move fails
        ReflectionHelpers.setStaticField(CameraPreviewControl.class, "sCameraPreviewControl", null);
        // A fresh instance is taken after the reset, so only this folder setting differs from the
        // defaults.
        CameraPreviewControl.getInstance(app).setSaveDirecotry(new File(dir, names[0]).getPath());
        File temp2 = jpeg(new File(app.getCacheDir(), "cam2.jpg"), 40, 30);
        Activity b = Robolectric.buildActivity(ImagePreviewActivity.class, cameraIntent(temp2)).setup().get();
        Button save2 = (Button) b.findViewById(R.id.save_button);
        save2.performClick();
        // On failure the generic save error is shown, the temporary file stays and the button
        // stays on, so saving can be tried again.
        assertEquals(app.getString(R.string.file_save_error_message), dialogMessage());
        assertTrue(temp2.exists());
        assertTrue(save2.isEnabled());
    }

    @Test
    public void backReturnsToCameraAndDeletesTemporaryFile() throws Exception {
        File temp = jpeg(new File(app.getCacheDir(), "cam.jpg"), 40, 30);
        ActivityController<ImagePreviewActivity> c =
                Robolectric.buildActivity(ImagePreviewActivity.class, cameraIntent(temp)).setup();
        // Back returns to the camera with CLEAR_TOP, reusing the camera screen below rather than
        // stacking a new one.
        c.get().findViewById(R.id.back_button).performClick();
        Intent started = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // the key goes up to the declared parent; the host then finishes this screen
        assertEquals(CameraPreviewActivity.class.getName(),
                NavUtils.getParentActivityIntent(c.get()).getComponent().getClassName());
        c.get().onBackPressed();
        c.get().finish();
        // Once the screen has been taken through destroy, the temporary capture must be gone.
        c.pause().stop().destroy();
        assertFalse(temp.exists());
    }

    @Test
    public void printAndRetouchStartTheirScreens() throws Exception {
        File f = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"), 400, 300);
        Activity a = Robolectric.buildActivity(ImagePreviewActivity.class, fileIntent(f)).setup().get();

        // Print opens the print preview with a one-item imageList holding the picture's path, and
        // asks it to show the document-size message.
        a.findViewById(R.id.print_button).performClick();
        Intent print = shadowOf(a).getNextStartedActivity();
        assertEquals(PrintPreviewActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(f.getPath(), ((ArrayList<?>) print.getSerializableExtra("imageList")).get(0));
        assertTrue(print.getBooleanExtra("display-sizeset-message", false));

        // Retouch hands the crop screen a work copy: a different file of the same length, so the
        // original is never edited.
        a.findViewById(R.id.retouch_button).performClick();
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        File work = new File(crop.getStringExtra("image_file_name"));
        assertNotEquals(f, work);
        assertEquals(f.length(), work.length());

        // A 300x400 corrected picture, returned through the "corrected_file_name" extra of an OK
        // result.
        File corrected = jpeg(new File(app.getExternalFilesDir("ic"), "icpd_1.jpg"), 300, 400);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("corrected_file_name", corrected.getPath()));
        // Taking the result deletes the work copy, shows the corrected picture and enables saving
        // for it.
        assertFalse(work.exists());
        assertEquals(300, preview(a).getBitmap().getWidth());
        assertTrue(((Button) a.findViewById(R.id.save_button)).isEnabled());
        // The result also opens the print preview straight away, with the corrected path and
        // without the size message, and nothing else is started.
        print = shadowOf(a).getNextStartedActivity();
        assertEquals(PrintPreviewActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(corrected.getPath(), ((ArrayList<?>) print.getSerializableExtra("imageList")).get(0));
        assertFalse(print.hasExtra("display-sizeset-message"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
