/*
 * Drives the camera-copy preview settings screen under Robolectric and checks what it saves into
 * the CameraPreviewControl singleton. Most tests reach the settings screen as a user does, by
 * tapping the camera screen's setting button and launching the intent that click produced. Each
 * test reads the singleton after Done or Cancel, so setUp clears the static instance first, or
 * values saved by one test would leak into the next. Picture sizes come from the
 * "camera_preview_option" preferences, and save folders come from FolderSelectActivity, whose
 * result the test delivers back by hand.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewOptionActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private CameraPreviewControl control;

    @Before
    public void setUp() {
        // Clearing the cached instance makes getInstance build a new CameraPreviewControl, so
        // every test starts from the defaults and not from what an earlier test saved.
        ReflectionHelpers.setStaticField(CameraPreviewControl.class, "sCameraPreviewControl", null);
        control = CameraPreviewControl.getInstance(app);
    }

    private static void idle() {
        // Runs work posted to the main thread, such as showing a dialog after a click, which
        // Robolectric's paused looper otherwise holds back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings screen with the camera screen's setting button. */
    private Activity openSettings() {
        ActivityController<CameraPreviewActivity> camera =
                Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        camera.get().findViewById(R.id.setting_button).performClick();
        Intent intent = shadowOf(camera.get()).getNextStartedActivity();
        // The camera screen is paused, as it would be when the settings screen comes over it,
        // before the settings screen is built from the captured intent.
        camera.pause();
        return Robolectric.buildActivity(CameraPreviewOptionActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void doneSavesTheTogglesAndCancelKeepsTheOldValues() {
        Activity a = openSettings();
        ToggleButton guide = (ToggleButton) a.findViewById(R.id.guideToggleButton);
        ToggleButton auto = (ToggleButton) a.findViewById(R.id.autoPictureToggleButton);
        assertTrue(guide.isChecked());
        assertTrue(auto.isEnabled());
        // Auto photo is turned on and then Cancel is pressed, so the saved mode must stay false;
        // the second round turns it on again and presses Done, which saves it while the guide
        // stays on.
        auto.performClick();
        a.findViewById(R.id.cancel_button).performClick();
        assertTrue(a.isFinishing());
        assertFalse(control.getAutoPictureMode());

        a = openSettings();
        ((ToggleButton) a.findViewById(R.id.autoPictureToggleButton)).performClick();
        a.findViewById(R.id.finish_button).performClick();
        assertTrue(a.isFinishing());
        assertTrue(control.getAutoPictureMode());
        assertTrue(control.getGuideMode());
    }

    @Test
    public void autoPhotoNeedsTheGuideAndTheMotionSensors() {
        // Auto photo is saved as on first, so the checked toggle on opening comes from the saved
        // value.
        control.setAutoPictureMode(true);
        Activity a = openSettings();
        ToggleButton guide = (ToggleButton) a.findViewById(R.id.guideToggleButton);
        ToggleButton auto = (ToggleButton) a.findViewById(R.id.autoPictureToggleButton);
        assertTrue(auto.isChecked());
        // Turning the guide off must also uncheck and disable auto photo, and Done then saves both
        // as off.
        guide.performClick();
        assertFalse(auto.isEnabled());
        assertFalse(auto.isChecked());
        a.findViewById(R.id.finish_button).performClick();
        assertFalse(control.getGuideMode());
        assertFalse(control.getAutoPictureMode());

        control.setGuideMode(true);
        control.setAutoPictureMode(true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // With the linear acceleration sensor gone, auto photo opens disabled and unchecked even
        // though both modes were just saved as on.
        shadowOf(sm).removeSensor(sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION));
        a = openSettings();
        auto = (ToggleButton) a.findViewById(R.id.autoPictureToggleButton);
        assertFalse(auto.isEnabled());
        assertFalse(auto.isChecked());
    }

    @Test
    public void pictureSizeListsAutoThenLargeSizesLargestFirst() {
        Activity a = openSettings();
        // as a camera with these sizes of 1 MP or more leaves them
        app.getSharedPreferences("camera_preview_option", Context.MODE_PRIVATE).edit()
                .putString("picture_size_list", "1280,960:2048,1536:1600,1200").commit();
        // The list is written only after the screen opened, yet the dialog opened by the click
        // below still lists these sizes; until then the row shows the automatic choice.
        assertEquals(a.getString(R.string.picture_size_auto), text(a, R.id.pictureResolutionText));

        a.findViewById(R.id.picture_resolution_layout).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // There are four rows: automatic first, then the three sizes largest first. Each size is
        // labelled with its pixel count in millions to one decimal; for example, 2048 x 1536 =
        // 3,145,728 pixels is shown as 3.1M.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.picture_size_auto), list.getAdapter().getItem(0));
        assertEquals(" 3.1M 2048x1536", list.getAdapter().getItem(1));
        assertEquals(" 1.2M 1280x960", list.getAdapter().getItem(3));

        // Row 2 is the middle size, 1600 x 1200 = 1,920,000 pixels, so the row reads 1.9M, and
        // Done stores it as a manual size.
        shadowOf(dialog).clickOnItem(2);
        idle();
        assertEquals(" 1.9M 1600x1200", text(a, R.id.pictureResolutionText));
        a.findViewById(R.id.finish_button).performClick();
        assertEquals(CameraPreviewControl.PICTURE_RESOLUTION_MODE_MANUAL, control.getPictureResolutionMode());
        assertEquals(new Point(1600, 1200), control.getPictureSize());
    }

    @Test
    public void pictureSizeChosenAfterRotationIsShownAndSaved() {
        app.getSharedPreferences("camera_preview_option", Context.MODE_PRIVATE).edit()
                .putString("picture_size_list", "2048,1536:1600,1200").commit();
        // The screen is built from an intent without the camera screen's extras and is recreated
        // before any choice, so the dialog and its click run on the new instance.
        Activity a = Robolectric.buildActivity(CameraPreviewOptionActivity.class).setup().recreate().get();
        a.findViewById(R.id.picture_resolution_layout).performClick();
        idle();
        // With two sizes the rows are automatic, 2048 x 1536 and 1600 x 1200, so row 2 picks the
        // smaller size.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        idle();

        assertEquals(" 1.9M 1600x1200", text(a, R.id.pictureResolutionText));
        a.findViewById(R.id.finish_button).performClick();
        assertEquals(new Point(1600, 1200), control.getPictureSize());
    }

    @Test
    public void saveFolderIsChosenByBrowsingExternalStorage() {
        File root = Environment.getExternalStorageDirectory();
        // mkdirs returns false when the folders are already there, so leftovers from another run
        // fail the test here instead of skewing the list counts.
        assertTrue(new File(root, "Pictures/Docs").mkdirs());
        assertTrue(new File(root, "alpha").mkdirs());
        Activity a = openSettings();
        a.findViewById(R.id.save_directory_layout).performClick();
        // The settings screen asks for a folder through startActivityForResult; the test builds
        // the chooser from that request and later returns the chooser's result itself.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity select = Robolectric.buildActivity(FolderSelectActivity.class, request).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) select.findViewById(R.id.folder_select_base)).getChildAt(0);
        // At the root nothing is chosen yet, so the OK button stays hidden until a folder is
        // entered.
        assertEquals(View.INVISIBLE, select.findViewById(R.id.ok_button).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Pictures", ((ItemData) list.getAdapter().getItem(1)).mFileName);

        // Entering Pictures shows both the OK button and the current path.
        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, select.findViewById(R.id.ok_button).getVisibility());
        assertEquals(View.VISIBLE, select.findViewById(R.id.folder_select_current).getVisibility());
        // a folder removed meanwhile opens with only the back row
        assertTrue(new File(root, "Pictures/Docs").delete());
        // Inside Pictures, row 1 is the now deleted Docs folder; row 0 of the one-row list it
        // opens leads back to Pictures, which OK then returns.
        shadowOf(list).performItemClick(1);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        select.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        // The chosen folder comes back as an absolute path under the SELECT_Folder extra.
        assertEquals(new File(root, "Pictures").getAbsolutePath(), result.getStringExtra("SELECT_Folder"));

        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
        // After the result arrives, the row shows only the folder's name, while Done saves the
        // full path.
        assertEquals("Pictures", text(a, R.id.saveDirectoryText));
        a.findViewById(R.id.finish_button).performClick();
        assertEquals(new File(root, "Pictures").getAbsolutePath(), control.getSaveDirecotry());
    }

    @Test
    public void unreadableStorageGivesTheSaveErrorDialog() {
        File root = Environment.getExternalStorageDirectory();
        // Renaming the storage root away leaves the chooser nothing to read; the finally block
        // renames it back so later tests still find it.
        File away = new File(root.getParentFile(), root.getName() + "-away");
        assertTrue(root.renameTo(away));
        try {
            Activity a = openSettings();
            a.findViewById(R.id.save_directory_layout).performClick();
            Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
            Activity select = Robolectric.buildActivity(FolderSelectActivity.class, request).setup().get();
            // The chooser finishes at once with result code 1 instead of RESULT_OK.
            assertTrue(select.isFinishing());
            assertEquals(1, shadowOf(select).getResultCode());

            // Code 1 comes with no data, and the settings screen answers it with the save error
            // dialog.
            shadowOf(a).receiveResult(request, 1, null);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.file_save_error_message), shadowOf(dialog).getMessage().toString());
        } finally {
            assertTrue(away.renameTo(root));
        }
    }
}
