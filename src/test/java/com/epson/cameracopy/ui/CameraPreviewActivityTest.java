/*
 * Drives CameraPreviewActivity under Robolectric with a camera whose picture comes from a
 * synthetic image file named by the camera.picture system property. Each case builds a scene,
 * starts the screen, and lets the main looper and the camera's background work run in short steps.
 * It then checks the guide overlay, dialog messages, button states and the next screen started.
 * The CameraPreviewControl singleton and the picture property are reset before every case.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.epson.cameracopy.device.CameraFile;
import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.cameracopy.device.OpenCvCameraView;
import com.epson.mobilephone.cameracopy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {
    private static final int GUIDE = 0xFFFFA300;
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<CameraPreviewActivity> controller;

    @Before
    public void setUp() {
        // Otherwise getInstance would return the instance an earlier case configured, with its
        // guide or auto mode still set.
        ReflectionHelpers.setStaticField(CameraPreviewControl.class, "sCameraPreviewControl", null);
        // Without this, a case that builds no scene would see the previous case's picture.
        System.clearProperty("camera.picture");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pausing after each case runs the screen's onPause before the next case starts.
            controller.pause();
        }
    }

    /** What the camera sees: a dark desk with white sheets at (x, y, w, h). */
    static void scene(int w, int h, int... sheets) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        // Each sheet takes four ints, x, y, w and h. For example, 500, 300, 600, 600 is one 600 px
        // square starting at 500, 300.
        for (int i = 0; i < sheets.length; i += 4) {
            g.fillRect(sheets[i], sheets[i + 1], sheets[i + 2], sheets[i + 3]);
        }
        // A new temp file per call. Its size becomes the picture size the camera reports, as the
        // 1600 by 1200 checks below rely on.
        File f = File.createTempFile("scene", ".jpg");
        ImageIO.write(img, "jpg", f);
        System.setProperty("camera.picture", f.getPath());
    }

    private CameraPreviewActivity start() {
        controller = Robolectric.buildActivity(CameraPreviewActivity.class,
                new Intent(app, CameraPreviewActivity.class).putExtra("app_init", true)).setup();
        return controller.get();
    }

    /** Lets the camera run for about ms milliseconds; returns the next screen started, if any. */
    private Intent run(long ms) throws InterruptedException {
        // Steps of 100 ms: the looper clock is advanced, then real time passes so background
        // frames can arrive. For example, run(300) makes three steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Stops at the first activity started, so the return value shows which screen the code
            // moved to.
            Intent next = shadowOf((Activity) controller.get()).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is closed.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    private int guidePixelsOnScreen(CameraPreviewActivity a) throws InterruptedException {
        // Half a second of frames before sampling, so the overlay has been drawn.
        run(500);
        // The view's last drawn frame is read by reflection from its mCacheBitmap field.
        Bitmap shown = ReflectionHelpers.getField(a.findViewById(R.id.view1), "mCacheBitmap");
        int count = 0;
        for (int y = 0; y < shown.getHeight(); y++) {
            // Scans one column just left of the centre and counts rows whose pixel equals GUIDE
            // exactly.
            count += shown.getPixel(shown.getWidth() / 2 - 1, y) == GUIDE ? 1 : 0;
        }
        return count;
    }

    private void holdStill() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // One reading with only gravity, 9.81 along z and none along x or y, stands for a device
        // held still.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0f, 0f, 9.81f}).build());
    }

    @Test
    public void livePreviewShowsTheGuideAndSavesLargePictureSizes() throws Exception {
        scene(1600, 1200, 500, 300, 600, 600);
        CameraPreviewActivity a = start();
        OpenCvCameraView view = (OpenCvCameraView) a.findViewById(R.id.view1);

        // More than 100 matching rows means the guide crosses the middle column.
        assertTrue(guidePixelsOnScreen(a) > 100);
        assertTrue(shadowOf(view.getCamera()).isPreviewing());
        assertTrue(a.findViewById(R.id.photograph_button).isEnabled());
        assertNull(dialogMessage());
        // The scene's 1600 by 1200 size must be among the picture sizes the control offers.
        assertTrue(CameraPreviewControl.getInstance(app).getCameraPictureSizes().contains(new Point(1600, 1200)));

        CameraPreviewControl.getInstance(app).setGuideMode(false);
        // With guide mode off, later frames carry no guide pixels in that column.
        assertEquals(0, guidePixelsOnScreen(a));
    }

    @Test
    public void withoutBackCameraShootingIsOffAndTheAppSaysSo() {
        // With no camera info registered, the device reports no back camera.
        ShadowCamera.clearCameraInfo();
        CameraPreviewActivity a = start();

        assertEquals(a.getString(R.string.back_camera_not_exists_message), dialogMessage());
        assertFalse(a.findViewById(R.id.photograph_button).isEnabled());
        assertFalse(a.findViewById(R.id.setting_button).isEnabled());
        // Choosing an existing photo still works without a camera.
        assertTrue(a.findViewById(R.id.photo_select_button).isEnabled());
    }

    @Test
    public void lowResolutionCameraWarnsInAutoSizeMode() throws Exception {
        // A 640 by 480 scene leaves the camera only low-resolution picture sizes.
        scene(640, 480);
        CameraPreviewActivity a = start();
        run(300);

        assertEquals(a.getString(R.string.has_no_hireso_picture_message), dialogMessage());
    }

    @Test
    public void shutterSavesThePictureAndOpensThePreviewScreen() throws Exception {
        scene(1600, 1200, 500, 300, 600, 600);
        CameraPreviewActivity a = start();
        run(300);
        a.findViewById(R.id.photograph_button).performClick();
        Intent next = run(300);

        assertEquals(ImagePreviewActivity.class.getName(), next.getComponent().getClassName());
        CameraFile file = (CameraFile) next.getSerializableExtra("camera-file");
        // The saved picture keeps the full scene size.
        BufferedImage picture = ImageIO.read(new File(file.getValidFileName()));
        assertEquals(1600, picture.getWidth());
        assertEquals(1200, picture.getHeight());
    }

    @Test
    public void failedSaveShowsErrorAndEnablesTheButtonsAgain() throws Exception {
        scene(1600, 1200);
        CameraPreviewActivity a = start();
        run(300);
        // the temporary folder cannot be made: a plain file holds its name
        assertTrue(new File(a.getCacheDir(), "temporary").createNewFile());
        a.findViewById(R.id.photograph_button).performClick();

        // No next screen within 300 ms, because the save failed.
        assertNull(run(300));
        assertEquals(a.getString(R.string.file_save_error_message), dialogMessage());
        // The shutter can be used again after the error.
        assertTrue(a.findViewById(R.id.photograph_button).isEnabled());
    }

    @Test
    public void autoModeTakesThePictureWhenStillOverExactlyOneSheet() throws Exception {
        CameraPreviewControl.getInstance(app).setAutoPictureMode(true);
        scene(1600, 1200, 500, 300, 600, 600);
        start();
        // The still reading is sent once, before any frames have run.
        holdStill();

        // Allows up to six seconds for detection and capture.
        Intent next = run(6000);
        assertEquals(ImagePreviewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void autoModeWaitsWhileTwoSheetsAreInView() throws Exception {
        CameraPreviewControl.getInstance(app).setAutoPictureMode(true);
        // Two 400 by 600 sheets side by side, at x 300 and x 900.
        scene(1600, 1200, 300, 300, 400, 600, 900, 300, 400, 600);
        start();
        holdStill();

        // Four seconds pass with no capture while two sheets are in view.
        assertNull(run(4000));
    }

    @Test
    public void autoModeFocusesWhileNoSheetIsInView() throws Exception {
        CameraPreviewControl.getInstance(app).setAutoPictureMode(true);
        OpenCvCameraView view = (OpenCvCameraView) start().findViewById(R.id.view1);
        boolean focusing = false;
        // Polls for an autofocus request for up to ten 100 ms steps.
        for (int i = 0; i < 10 && !focusing; i++) {
            run(100);
            focusing = shadowOf(view.getCamera()).hasRequestedAutoFocus();
        }
        assertTrue(focusing);
    }

    @Test
    public void autofocusRequestedWhileFocusingLeavesTheFirstCallerItsAnswer() throws Exception {
        OpenCvCameraView view = (OpenCvCameraView) start().findViewById(R.id.view1);
        run(1000);  // the screen's own first focus is over
        Boolean[] answers = new Boolean[2];
        // The two requests come back to back, so the second arrives while the first focus is still
        // running.
        view.doAutofocus(success -> answers[0] = success);
        view.doAutofocus(success -> answers[1] = success);
        run(300);

        assertEquals(Boolean.TRUE, answers[0]);
        // The second caller gets false rather than the first caller's result.
        assertEquals(Boolean.FALSE, answers[1]);
    }
}
