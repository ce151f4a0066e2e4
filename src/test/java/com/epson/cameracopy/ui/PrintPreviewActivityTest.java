/*
 * Robolectric tests for PrintPreviewActivity, which shows one image on a paper outline and lets
 * the user drag, double-tap, pinch and rotate it. It also passes the layout to the document-size,
 * print-setting and print screens. Layouts are read by parcelling the view's ImageAndLayout and
 * reading its fields back in write order. Gestures are built as raw MotionEvents and sent to the
 * preview view. Each test starts from a fresh document-size list and a newly written page image.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.ImageAndLayout;
import com.epson.cameracopy.printlayout.PreviewView;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;
import com.epson.mobilephone.cameracopy.R;

import epson.common.Info_paper;
import epson.print.widgets.MediaInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrintPreviewActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String imagePath;

    @Before
    public void setUp() throws Exception {
        // A size added in one test must not appear in the next, so the list singleton is rebuilt
        // for each test.
        ReflectionHelpers.setStaticField(RegistedDocumentSizeList.class, "sRegistedDocumentSizeList", null);
        new ImageAndLayout(); // loads opencv_java
        imagePath = new File(context.getFilesDir(), "page.png").getPath();
        // Mat(400, 300) has 400 rows and 300 columns, so the page is 300 wide and 400 tall;
        // Scalar(0, 0, 255) is red in OpenCV's BGR order. The native library loaded above must be
        // present before any Mat is built.
        Imgcodecs.imwrite(imagePath, new Mat(400, 300, CvType.CV_8UC3, new Scalar(0, 0, 255)));
    }

    /**
     * Launches with a one-image list and, if asked, the document-size prompt. It then drains the
     * looper so posted layout and dialog work has run before the test reads views.
     */
    private ActivityController<PrintPreviewActivity> launch(boolean sizeSetMessage) {
        Intent intent = new Intent(context, PrintPreviewActivity.class);
        ArrayList<String> list = new ArrayList<>();
        list.add(imagePath);
        intent.putExtra("imageList", list);
        if (sizeSetMessage) {
            intent.putExtra("display-sizeset-message", true);
        }
        ActivityController<PrintPreviewActivity> controller =
                Robolectric.buildActivity(PrintPreviewActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** {areaW, areaH, width, height, offsetX, offsetY, rotation}; file name via orgFileName */
    private static double[] layout(ImageAndLayout il, String[] orgFileName) {
        Parcel p = Parcel.obtain();
        il.writeToParcel(p, 0);
        // Rewinds after writing so reading starts at the first field. The reads must follow
        // ImageAndLayout's write order exactly, or every value shifts.
        p.setDataPosition(0);
        double[] r = new double[7];
        r[0] = p.readInt();
        r[1] = p.readInt();
        String name = p.readString();
        // With a null array, the name is read only to move past it.
        if (orgFileName != null) {
            orgFileName[0] = name;
        }
        for (int i = 2; i < 6; i++) {
            r[i] = p.readDouble();
        }
        // Rotation is a count of quarter turns, which the rotate test checks modulo 4.
        r[6] = p.readInt();
        p.recycle();
        return r;
    }

    private static double[] layout(Activity a) {
        return layout(((PreviewView) a.findViewById(R.id.preview_view)).getImageAndLayout(), null);
    }

    private static void touch(View v, long down, long time, int action, float x, float y) {
        // A single-pointer event with meta state 0, sent through dispatchTouchEvent so the view's
        // own handlers and gesture detectors see it.
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void drag(View v, float dx, float dy) {
        // Idling for a second first lets timeouts left by an earlier gesture expire, so this drag
        // is not read as part of that gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        // Down at the centre, a halfway move, the full move, then up, 20 ms apart; a drag of 60,
        // 90 passes through 30, 45.
        touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(v, t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void doubleTap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        // Two 30 ms taps with 100 ms between the first up and the second down, inside the
        // platform's double-tap window of 40 to 300 ms.
        touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t, t + 30, MotionEvent.ACTION_UP, x, y);
        touch(v, t + 130, t + 130, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t + 130, t + 160, MotionEvent.ACTION_UP, x, y);
    }

    private static void pinch(View v, float fromSpan, float toSpan) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f;
        float cy = v.getHeight() / 2f;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The first finger goes down where it will sit once the second joins: cx minus half of
        // fromSpan*5/6, which is fromSpan*5/12, so it does not jump.
        touch(v, t, t, MotionEvent.ACTION_DOWN, cx - fromSpan * 5 / 12, cy);
        // the detector takes its start span where the fingers first move past the slop
        float[] spans = {fromSpan * 5 / 6, fromSpan, toSpan};
        // Pointer index 1 in the high bits marks the second finger as the one going down.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int s = 0; s < spans.length; s++) {
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // The fingers sit half the span either side of the centre, so their distance
                // equals the span; for 240 to 480 the steps are 200, 240 and 480.
                coords[i].x = cx + (i == 0 ? -spans[s] / 2 : spans[s] / 2);
                coords[i].y = cy;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            // Event times step by 20 ms; precision is 1, and meta state, buttons, device, edge
            // flags, source and flags are all zero.
            MotionEvent e = MotionEvent.obtain(t, t + 20 * (s + 1), actions[s], 2, props, coords,
                    0, 0, 1, 1, 0, 0, 0, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void showsImageOnPaperAndMovesScalesAndRotatesIt() {
        PrintPreviewActivity a = launch(false).get();
        View pv = a.findViewById(R.id.preview_view);

        // The document size defaults to auto with its measured size in parentheses, and the paper
        // defaults to Letter at 100% scale.
        assertTrue(text(a, R.id.printtarget_size_text).startsWith(context.getString(R.string.papersize_auto) + " ("));
        assertTrue(text(a, R.id.printtarget_size_text).endsWith(" in)")); // en-US
        assertEquals(context.getString(R.string.EPS_MSID_LETTER), text(a, R.id.paper_size_text));
        assertEquals("Scale: 100%", text(a, R.id.scale_text));
        double[] start = layout(a);
        // Entry 1 of the paper table is the Letter paper shown above; the printable area width
        // must equal its bordered width.
        Info_paper letter = new MediaInfo.PaperSize_constants().getStringId(1);
        assertEquals(letter.getPaper_width_boder(), start[0], 0); // bordered by default
        assertTrue(start[2] > 0 && start[3] > 0);

        drag(pv, 60, 90);
        double[] moved = layout(a);
        // A drag right and down raises both offsets and leaves the image size unchanged.
        assertTrue(moved[4] > start[4] && moved[5] > start[5]);
        assertEquals(start[2], moved[2], 0.001);

        doubleTap(pv);
        // A double-tap zooms away from 100%, and a second one returns to it.
        assertNotEquals("Scale: 100%", text(a, R.id.scale_text));
        doubleTap(pv);
        assertEquals("Scale: 100%", text(a, R.id.scale_text));

        pinch(pv, 240, 480);
        // The span going from 240 to 480 doubles the scale.
        assertEquals("Scale: 200%", text(a, R.id.scale_text));

        double[] scaled = layout(a);
        a.findViewById(R.id.rotate_button).performClick();
        double[] turned = layout(a);
        // One rotate adds a quarter turn, wrapping at 4, and swaps width and height to within one
        // unit.
        assertEquals((scaled[6] + 1) % 4, turned[6], 0);
        assertEquals(scaled[3], turned[2], 1);
        assertEquals(scaled[2], turned[3], 1);
    }

    @Test
    public void asksForTheDocumentSizeOnlyWhenTold() {
        launch(false);
        // Without the extra no dialog appears; with it, the document-size prompt is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launch(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.manuscript_size_set_message),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void documentSizeButtonLaysOutTheNewSize() {
        RegistedDocumentSizeList sizes = RegistedDocumentSizeList.getInstance(context);
        DocumentSizeInfo card = new DocumentSizeInfo();
        card.setDocSizeName("Card");
        // A 100x50 mm user-defined size is added last, while entry 0 stays selected so the auto
        // layout is measured first.
        card.setScaleId(DocumentSizeInfo.SCALE_TYPE_MM);
        card.setWidth(100);
        card.setHeight(50);
        card.setPaperId(DocumentSizeInfo.PAPER_USER_DEFINE);
        sizes.add(card);
        sizes.select(0);
        PrintPreviewActivity a = launch(false).get();
        double autoWidth = layout(a)[2];

        a.findViewById(R.id.paper_size_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DocumentSizeSettingActivity.class.getName(), started.intent.getComponent().getClassName());

        DocumentSizeSettingActivity setting =
                Robolectric.buildActivity(DocumentSizeSettingActivity.class, started.intent).setup().get();
        ListView list = setting.findViewById(R.id.docsize_list);
        int pos = sizes.size() - 1;
        // getView builds a fresh row to pass as the clicked view, since the list was never laid
        // out; the last row is the size added above.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        setting.findViewById(R.id.select_button).performClick();
        assertTrue(setting.isFinishing());

        // Even a cancelled result with no data makes the preview take the chosen size, so the
        // choice reaches it through the shared size list. The smaller page gives a narrower image.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Card (100 x 50 mm)", text(a, R.id.printtarget_size_text));
        assertTrue(layout(a)[2] < autoWidth);
    }

    @Test
    public void printSettingsResultDoneTakesTheNewPaperAndColour() throws Exception {
        PrintPreviewActivity a = launch(false).get();

        a.findViewById(R.id.setting_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CameraPrintSettingActivity.class.getName(), started.intent.getComponent().getClassName());
        // Print settings open in document mode for one sheet.
        assertTrue(started.intent.getBooleanExtra("PRINT_DOCUMENT", false));
        assertEquals(1, started.intent.getIntExtra("SHEETS", 0));

        // Settings are written directly to storage, as the settings screen would save them.
        CameraPrintSetting setting = new CameraPrintSetting(context, CameraPrintSetting.Kind.document);
        setting.loadSettings();
        setting.paperSizeValue = 0; // A4, after the en-US default Letter
        setting.colorValue = 1;     // mono
        setting.layoutValue = 1;    // borderless
        setting.saveSettings();

        // A cancelled result keeps Letter and ignores the stored change.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, started.intent);
        assertEquals(context.getString(R.string.EPS_MSID_LETTER), text(a, R.id.paper_size_text));

        // Result code 3 makes the preview take the stored settings: A4, laid out borderless.
        shadowOf(a).receiveResult(started.intent, 3, started.intent);
        assertEquals(context.getString(R.string.EPS_MSID_A4), text(a, R.id.paper_size_text));
        Info_paper a4 = new MediaInfo.PaperSize_constants().getStringId(0);
        assertEquals(a4.getPaper_width_boderless(), layout(a)[0], 0);
        assertEquals(a4.getPaper_height_boderless(), layout(a)[1], 0);
        Paint paint = ReflectionHelpers.getField(a.findViewById(R.id.preview_view), "mBitmapPaint");
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(matrix);
        // Entry 0 of a ColorMatrix is the red-to-red weight, which is 1 with no filter. This value
        // shows that the mono setting put a grey filter on the bitmap paint.
        assertEquals(0.298912f, matrix.getArray()[0], 1e-6);
    }

    @Test
    public void printSendsTheLayoutWithTheImage() {
        PrintPreviewActivity a = launch(false).get();

        // Print starts the progress screen for a result in document mode, with one ImageAndLayout
        // per image.
        a.findViewById(R.id.print_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CameraPrintProgress.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("PRINT_DOCUMENT", false));
        ArrayList<ImageAndLayout> list = started.intent.getParcelableArrayListExtra("image_and_layout");
        assertEquals(1, list.size());
        String[] name = new String[1];
        double[] sent = layout(list.get(0), name);
        // The sent layout carries the original image path, a non-empty paper area and a non-zero
        // image size.
        assertEquals(imagePath, name[0]);
        assertTrue(sent[0] > 0 && sent[2] > 0);
    }

    @Test
    public void keepsTheMovedLayoutWhenRecreated() {
        ActivityController<PrintPreviewActivity> controller = launch(false);
        drag(controller.get().findViewById(R.id.preview_view), 60, 90);
        double[] moved = layout(controller.get());

        // recreate destroys the activity and rebuilds it through saved state; the moved offsets
        // must survive to within half a unit.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        double[] after = layout(controller.get());
        assertEquals(moved[4], after[4], 0.5);
        assertEquals(moved[5], after[5], 0.5);
    }
}
