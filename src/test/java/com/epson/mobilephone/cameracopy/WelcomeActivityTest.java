/*
 * Checks the first launch. The welcome screen shows the license dialog; OK records agreement in
 * the default shared preferences and opens the camera preview, while cancel or back closes the app
 * without recording it. A second launch skips the dialog. Agreement is read back from the
 * licenseScreenShown flag, and ShadowDialog.reset is needed between launches so an earlier dialog
 * is not taken for a new one.
 */
package com.epson.mobilephone.cameracopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.epson.cameracopy.ui.CameraPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Launches the app as the home screen does and waits out the welcome screen. */
    private Activity launch() throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // Polls in 100 ms real steps, up to about three seconds, and stops as soon as a dialog
        // appears or the welcome screen finishes.
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == null && !welcome.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return welcome;
    }

    private static AlertDialog licenseDialog() {
        // Null when no dialog was shown or the last one is closed; the cast assumes the latest
        // dialog is an AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private boolean agreed() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("licenseScreenShown", false);
    }

    @Test
    public void licenseOkOpensTheCameraScreenAndIsNotAskedAgain() throws Exception {
        Activity welcome = launch();
        AlertDialog dialog = licenseDialog();
        assertEquals(app.getString(R.string.info_license), shadowOf(dialog).getTitle().toString());
        // The message begins with the license text and may carry more after it.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(app.getString(R.string.license_content)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agreed());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), next.getComponent().getClassName());
        // The camera screen is told through app_init that it was opened at start-up.
        assertTrue(next.getBooleanExtra("app_init", false));
        assertTrue(welcome.isFinishing());

        ShadowDialog.reset();
        Activity again = launch();
        // Agreement was stored, so the second launch goes straight on without a dialog.
        assertNull(licenseDialog());
        assertEquals(CameraPreviewActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void licenseCancelOrBackClosesTheApp() throws Exception {
        Activity welcome = launch();
        licenseDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        ShadowDialog.reset();
        welcome = launch();
        // cancel acts as the back key on the dialog.
        licenseDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        assertFalse(agreed());
    }

    @Test
    public void rotatingDuringTheWelcomeScreenAsksForTheLicenseOnce() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<WelcomeActivity> controller =
                Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        // Recreating during the welcome delay must not lead to a second license dialog.
        controller.recreate();
        // Waits past the welcome delay in real time before draining the looper.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.info_license), shadowOf(licenseDialog()).getTitle().toString());
    }
}
