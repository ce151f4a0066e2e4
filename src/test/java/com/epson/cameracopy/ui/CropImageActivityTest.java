/*
 * Exercises the crop, enhance and colour-adjustment screens of CropImageActivity on a synthetic
 * photo. setUp draws the grey quadrilateral SHEET on a dark 800×600 ground with OpenCV and writes
 * it to the cache, and start() opens the activity on that file and waits until corner detection
 * has produced crop points. Tests move between screens by clicking toolbar buttons and waiting on
 * the title text, then read the private mBitmapPreview to check geometry and grey levels.
 * waitUntil idles the main looper repeatedly because cropping, correction and saving finish off
 * the main thread.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;
import com.epson.mobilephone.cameracopy.R;

import epson.colorcorrection.SDIC_API;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.CvType;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    // a light grey sheet (200) on a darker ground (70), 800 x 600
    private static final Point[] SHEET = {
            new Point(160, 40), new Point(140, 560), new Point(660, 545), new Point(650, 50)};

    private Application app;
    /**
     * Path of the image the next start() opens; anOpaquePngWithAlphaKeepsItsGreys replaces it
     * before calling start().
     */
    private String picture;
    /**
     * Set by start(), and every helper looks views up in it, so the helpers only work after
     * start().
     */
    private CropImageActivity activity;

    @Before
    public void setUp() {
        // The native OpenCV library must be loaded before any Mat is created, both here and inside
        // the activity.
        System.loadLibrary("opencv_java");
        // Drops the cached document-size list, so a size selected in one test is not still current
        // in the next.
        ReflectionHelpers.setStaticField(RegistedDocumentSizeList.class, "sRegistedDocumentSizeList", null);
        // Drops the cached camera preview control for the same reason, so each test builds its
        // own.
        ReflectionHelpers.setStaticField(CameraPreviewControl.class, "sCameraPreviewControl", null);
        app = RuntimeEnvironment.getApplication();
        // Rows 600 by columns 800, every BGR channel 70; fillConvexPoly then paints the SHEET
        // corners' inside at 200, giving the sharp edges corner detection looks for.
        Mat img = new Mat(600, 800, CvType.CV_8UC3, new Scalar(70, 70, 70));
        Imgproc.fillConvexPoly(img, new MatOfPoint(SHEET), new Scalar(200, 200, 200));
        picture = new File(app.getCacheDir(), "sheet.jpg").getPath();
        // imwrite returns false when it cannot encode or write, so a failed fixture stops here
        // instead of surfacing as an activity error.
        assertTrue(Imgcodecs.imwrite(picture, img));
    }

    private void start() {
        Intent intent = new Intent(app, CropImageActivity.class)
                .putExtra(CropImageActivity.IMAGE_FILE_NAME, picture);
        activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // Crop points stay null until corner detection finishes in the background.
        waitUntil(() -> view().GetCropPoint() != null);
    }

    private ImageCollectView view() {
        return (ImageCollectView) activity.findViewById(R.id.ImageCollectView);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
    }

    /**
     * Unlike waitFor in the printer search test, this runs only main-looper tasks already due,
     * without advancing virtual time, and gives up after 30 s of wall-clock time.
     */
    private void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void click(int toolbarId, int buttonId) {
        // Button ids such as execute_button and save_button repeat across toolbars, so the button
        // is looked up inside the given toolbar.
        activity.findViewById(toolbarId).findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerYes() {
        // Presses the positive button of the most recently shown alert dialog, then runs whatever
        // the press posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toEnhance() {
        click(R.id.ImageCollectToolbarCropImage, R.id.execute_button);
        // The title switches to the enhance title only when cropping has finished, so it serves as
        // the completion signal.
        waitUntil(() -> title().equals(app.getString(R.string.enhance_text_title)));
    }

    /** Grey level at the middle of the shown preview. */
    private int middle() {
        Bitmap b = ReflectionHelpers.getField(activity, "mBitmapPreview");
        // The preview is grey, so its red channel stands for the grey level; the centre pixel lies
        // inside the sheet.
        return Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    private void selectDocumentSize(String name) {
        // Matches by shown name, not position; with no match the selection is unchanged, and with
        // duplicates the last match stays selected.
        RegistedDocumentSizeList list = RegistedDocumentSizeList.getInstance(app);
        for (int i = 0; i < list.size(); i++) {
            if (list.getItem(i).getDocSizeName(app).equals(name)) {
                list.select(i);
            }
        }
    }

    @Test
    public void findsDraggableCornersAndFollowsTheDocumentSize() {
        start();
        // The crop screen announces itself with a toast once started.
        assertEquals(app.getString(R.string.crop_image_message), ShadowToast.getTextOfLatestToast());

        ImageCollectView v = view();
        PointF[] corners = v.GetCropPoint();
        // Crop points are in preview coordinates, with the image fitted to the display. A 480×800
        // screen gives s = min(0.6, 1.333) = 0.6, so the corner (160, 40) is expected near (96,
        // 24), within 4 pixels.
        float s = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 800f,
                activity.getResources().getDisplayMetrics().heightPixels / 600f);
        for (int i = 0; i < 4; i++) {
            assertEquals(SHEET[i].x * s, corners[i].x, 4);
            assertEquals(SHEET[i].y * s, corners[i].y, 4);
        }

        // drag the top-left corner 20 view pixels right and down
        float scale = v.GetBcscScale();
        Bitmap shown = ReflectionHelpers.getField(activity, "mBitmapPreview");
        // Converts a preview coordinate to a view coordinate: scale by GetBcscScale, then add the
        // margin that centres the scaled preview. For example, a 500-wide view with a 300-wide
        // preview at scale 1.5 gives (500 − 450) / 2 = 25.
        float x = corners[0].x * scale + (v.getWidth() - shown.getWidth() * scale) / 2;
        float y = corners[0].y * scale + (v.getHeight() - shown.getHeight() * scale) / 2;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 20, y + 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 20, y + 20, 0));
        // A 20-pixel move in the view is 20 / scale preview pixels; the opposite corner must not
        // move at all.
        assertEquals(corners[0].x + 20 / scale, v.GetCropPoint()[0].x, 0.5);
        assertEquals(corners[0].y + 20 / scale, v.GetCropPoint()[0].y, 0.5);
        assertEquals(corners[2].x, v.GetCropPoint()[2].x, 0);

        TextView size = (TextView) activity.findViewById(R.id.ImageCollectPaperSizeInfo);
        assertEquals(app.getString(R.string.papersize_auto), size.getText().toString());
        click(R.id.ImageCollectToolbarCropImage, R.id.document_size_button);
        // The document size button starts DocumentSizeSettingActivity for a result.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DocumentSizeSettingActivity.class.getName(), started.getComponent().getClassName());
        selectDocumentSize("A4");
        // The result carries no data, so the label can only change to A4 by the activity rereading
        // the shared list that selectDocumentSize changed.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("A4", size.getText().toString());
    }

    @Test
    public void executeCropsToTheDocumentSizeAndSwitchesCorrection() {
        // Selecting before start() makes the very first crop use A4.
        selectDocumentSize("A4");
        start();
        toEnhance();

        Bitmap b = ReflectionHelpers.getField(activity, "mBitmapPreview");
        // A4 portrait is 210×297 mm, so the cropped preview's height-to-width ratio must be about
        // 1.414.
        assertEquals(297.0 / 210.0, (double) b.getHeight() / b.getWidth(), 0.01);
        // paper-white correction whitens the grey sheet
        assertTrue(middle() > 240);
        // The right switch shows the sheet at its original grey of about 200, and the left switch
        // brings back the whitened preview.
        tap(R.id.ImageCollectSwitchRight);
        assertEquals(200, middle(), 8);
        tap(R.id.ImageCollectSwitchLeft);
        assertTrue(middle() > 240);
    }

    @Test
    public void anOpaquePngWithAlphaKeepsItsGreys() {
        Mat img = Imgcodecs.imread(picture);
        // Adding an alpha channel of 255 and saving as PNG gives a four-channel file; the preview
        // must still show the sheet's grey of about 200.
        Imgproc.cvtColor(img, img, Imgproc.COLOR_BGR2BGRA); // alpha 255 everywhere
        picture = new File(app.getCacheDir(), "sheet.png").getPath();
        assertTrue(Imgcodecs.imwrite(picture, img));
        start();
        assertEquals(200, middle(), 8);
    }

    @Test
    public void printDataFollowsADocumentSizeChangedAfterASave() {
        // Saves once with A4, goes back to crop, switches to Legal and prints. The printed file
        // must have Legal's 14 / 8.5 ratio, so a size change made after a save still reaches the
        // print data.
        selectDocumentSize("A4");
        start();
        toEnhance();
        click(R.id.ImageCollectToolbarEnhanceText, R.id.save_button);
        // Saving shows a progress dialog, so the save has ended once the latest dialog is no
        // longer one.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        activity.onBackPressed();
        click(R.id.ImageCollectToolbarCropImage, R.id.document_size_button);
        selectDocumentSize(app.getString(R.string.papersize_legal));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        toEnhance();
        click(R.id.ImageCollectToolbarEnhanceText, R.id.execute_button);
        answerYes();
        waitUntil(() -> activity.isFinishing());
        Mat printed = Imgcodecs.imread(shadowOf(activity).getResultIntent()
                .getStringExtra(CropImageActivity.RESULT_COLLECTED_FILE_NAME));
        assertEquals(14 / 8.5, (double) printed.rows() / printed.cols(), 0.01);
    }

    @Test
    public void correctionApiReportsAnOutputItCannotWrite() {
        // The folder "none" does not exist in the cache, so the output cannot be written. In the
        // last call the corrected image is writable but the second path is not; all three calls
        // must return -400.
        String out = new File(app.getCacheDir(), "none/out.jpg").getPath();
        assertEquals(-400, SDIC_API.SDIC_API_PaperWhiteCorrection(picture, 0, out));
        assertEquals(-400, SDIC_API.SDIC_API_BCSCorrection(picture, 0, out, "", 10, 0.5, 0.5, 0.5));
        String corrected = new File(app.getCacheDir(), "out.jpg").getPath();
        assertEquals(-400, SDIC_API.SDIC_API_BCSCorrection(picture, 0, corrected, out, 10, 0.5, 0.5, 0.5));
    }

    @Test
    public void saveWritesTheJpegAndPrintPreviewReturnsIt() {
        start();
        toEnhance();

        click(R.id.ImageCollectToolbarEnhanceText, R.id.save_button);
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // One save must leave exactly one file in this folder under external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "EpsonCameraCapture");
        assertEquals(app.getString(R.string.image_save_message, folder.getName()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        Mat jpeg = Imgcodecs.imread(saved[0].getPath());
        // Index 1 is the green channel of a BGR pixel; a value above 240 shows the saved JPEG
        // carries the paper-white correction.
        assertTrue(jpeg.get(jpeg.rows() / 2, jpeg.cols() / 2)[1] > 240);
        // The save also inserts a media-store row whose DATA column holds the saved file's path.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals(saved[0].getPath(),
                resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        // After a save, the enhance toolbar's save button is left disabled.
        assertFalse(activity.findViewById(R.id.ImageCollectToolbarEnhanceText)
                .findViewById(R.id.save_button).isEnabled());

        // Execute asks for confirmation; after yes, the activity finishes with RESULT_OK and a
        // non-empty icpd_ file in the app's external "ic" folder.
        click(R.id.ImageCollectToolbarEnhanceText, R.id.execute_button);
        answerYes();
        waitUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File result = new File(shadowOf(activity).getResultIntent()
                .getStringExtra(CropImageActivity.RESULT_COLLECTED_FILE_NAME));
        assertEquals(app.getExternalFilesDir("ic"), result.getParentFile());
        assertTrue(result.getName().startsWith("icpd_") && result.length() > 0);
    }

    @Test
    public void colourAdjustmentResetsAppliesAndBacksOutStepByStep() {
        start();
        toEnhance();
        // Measures the grey with correction switched off, so later brightness changes are compared
        // against the plain image.
        tap(R.id.ImageCollectSwitchRight);
        int plain = middle();

        click(R.id.ImageCollectToolbarEnhanceText, R.id.color_adjustmentt_button);
        assertEquals(app.getString(R.string.color_adjustment_title), title());
        View reset = activity.findViewById(R.id.ImageCollectToolbarColorAdjustment).findViewById(R.id.reset_button);
        SeekBar brightness = (SeekBar) activity.findViewById(R.id.ImageCollectAdjustmentBrightness)
                .findViewById(R.id.AdjustmentBarSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(brightness).getOnSeekBarChangeListener();
        assertFalse(reset.isEnabled());

        // setProgress from code reports fromUser as false, so the listener is called again with
        // true to act as a user drag.
        brightness.setProgress(2);
        listener.onProgressChanged(brightness, 2, true);
        assertTrue(middle() < plain - 20);
        assertTrue(reset.isEnabled());
        // Reset asks for confirmation, then puts brightness back to 5 and disables reset until
        // something changes again.
        reset.performClick();
        answerYes();
        assertEquals(5, brightness.getProgress());
        assertFalse(reset.isEnabled());

        // The right mode switch selects partial adjustment, announced by a toast asking for
        // strokes.
        tap(R.id.AdjustmentModeSwitchRight);
        assertEquals(app.getString(R.string.start_adjustment_partly_message), ShadowToast.getTextOfLatestToast());
        // a finished stroke marks a part
        ImageCollectView v = view();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 30, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 30, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // One down-move-up stroke records two points in the first point array, and a marked part
        // enables reset.
        assertEquals(2, v.GetBcscPointArray().get(0).size());
        assertTrue(reset.isEnabled());
        tap(R.id.AdjustmentModeSwitchLeft);

        brightness.setProgress(2);
        listener.onProgressChanged(brightness, 2, true);
        // Execute asks for confirmation, applies the adjustment and returns to the enhance screen
        // with the darker preview.
        click(R.id.ImageCollectToolbarColorAdjustment, R.id.execute_button);
        answerYes();
        waitUntil(() -> title().equals(app.getString(R.string.enhance_text_title)));
        assertTrue(middle() < plain - 20);

        click(R.id.ImageCollectToolbarEnhanceText, R.id.color_adjustmentt_button);
        // Each Back steps one screen back: adjustment to enhance, enhance to crop, then crop
        // finishes with RESULT_CANCELED.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.enhance_text_title), title());
        activity.onBackPressed();
        assertEquals(app.getString(R.string.crop_image_title), title());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPartialAdjustmentWithoutStrokesStillSaves() {
        // Partial mode with changed brightness but no stroke must still apply, and the following
        // save must write exactly one file.
        start();
        toEnhance();
        click(R.id.ImageCollectToolbarEnhanceText, R.id.color_adjustmentt_button);
        tap(R.id.AdjustmentModeSwitchRight);
        SeekBar brightness = (SeekBar) activity.findViewById(R.id.ImageCollectAdjustmentBrightness)
                .findViewById(R.id.AdjustmentBarSeekBar);
        brightness.setProgress(2);
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 2, true);
        click(R.id.ImageCollectToolbarColorAdjustment, R.id.execute_button);
        answerYes();
        waitUntil(() -> title().equals(app.getString(R.string.enhance_text_title)));

        click(R.id.ImageCollectToolbarEnhanceText, R.id.save_button);
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "EpsonCameraCapture").list().length);
    }
}
