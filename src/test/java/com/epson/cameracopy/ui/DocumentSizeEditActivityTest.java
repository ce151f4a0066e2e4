/*
 * Tests the document-size edit screen as the list screen opens it. openFromList starts
 * DocumentSizeSettingActivity, taps a row, presses add or edit in the row's menu, and builds the
 * edit activity from the started intent, so the edit screen gets the extras the list screen sends.
 * Each test ends by dropping the cached list and calling getInstance again, which reads the stored
 * sizes and shows what the edit screen saved. New sizes start as Letter in inches under the en_US
 * locale.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;
import com.epson.mobilephone.cameracopy.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentSizeEditActivityTest {

    private Application app;
    private DocumentSizeEditActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shares the list test's reset, so each test reads sizes fresh instead of reusing another
        // test's in-memory list.
        DocumentSizeSettingActivityTest.forgetList();
    }

    /** Opens the edit screen the way the list screen does, from the menu of a row. */
    private void openFromList(int row, int button) {
        DocumentSizeSettingActivity list = Robolectric.buildActivity(DocumentSizeSettingActivity.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.docsize_list);
        // performItemClick needs a row view, which is built from the adapter here.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, 0);
        list.findViewById(button).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        activity = Robolectric.buildActivity(DocumentSizeEditActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void done(String name) {
        ((EditText) activity.findViewById(R.id.et_document_size)).setText(name);
        activity.findViewById(R.id.finish_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastMessage() {
        // Reads only the newest dialog, so it is meaningful only right after a done() that showed
        // one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void stepsConvertsRefusesBadNamesAndAdds() {
        openFromList(0, R.id.add_button);
        assertEquals(app.getString(R.string.new_document_size), text(R.id.et_document_size));
        // en_US: a new size starts as Letter, in inches
        assertEquals("8.5 in", text(R.id.width));
        activity.findViewById(R.id.width_inc_button).performClick();
        // One press of the increase button steps by 0.1 in, so 8.5 becomes 8.6.
        assertEquals("8.6 in", text(R.id.width));

        // held for the long-press time and 250 ms more: three repeated clicks, none after release
        View dec = activity.findViewById(R.id.height_dec_button);
        // Holds the button with a down event and advances virtual time past the long-press timeout
        // plus 250 ms. Height starts at Letter's 11 in and three repeats give 10.7; the 1000 ms
        // after release show that repeating stopped.
        long t = SystemClock.uptimeMillis();
        dec.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 250));
        dec.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("10.7 in", text(R.id.height));

        // Switching to mm truncates: 8.6 × 25.4 = 218.44 gives 218, and 10.7 × 25.4 = 271.78 gives
        // 271, not 272.
        activity.findViewById(R.id.mm_button).performClick();
        assertEquals("218 mm", text(R.id.width));
        assertEquals("271 mm", text(R.id.height));

        // An empty name and the existing name A4 are each refused with a message while the screen
        // stays open; a new name saves and finishes.
        done("");
        assertEquals(app.getString(R.string.no_name_documentsize_message), lastMessage());
        done("A4");
        assertEquals(app.getString(R.string.exist_documentsize_message), lastMessage());
        assertFalse(activity.isFinishing());
        done("Desk Pad");
        assertTrue(activity.isFinishing());

        DocumentSizeSettingActivityTest.forgetList();
        RegistedDocumentSizeList stored = RegistedDocumentSizeList.getInstance(app);
        // The 17 default sizes plus the added one make 18. The new size becomes current with scale
        // id 1 and the truncated mm values.
        assertEquals(18, stored.size());
        DocumentSizeInfo added = stored.getCurrentDocumentSize();
        assertEquals("Desk Pad", added.getDocSizeName(app));
        assertEquals(1, added.getScaleId());
        assertEquals(218, added.getWidth(), 0);
        assertEquals(271, added.getHeight(), 0);
    }

    @Test
    public void editingKeepsItsOwnNameAndUpdatesInPlace() {
        // The first add puts Desk Pad at row 17, after the 17 defaults, so row 17 is then opened
        // for editing.
        openFromList(0, R.id.add_button);
        done("Desk Pad");
        openFromList(17, R.id.edit_button);
        assertEquals("8.5 in", text(R.id.width));
        activity.findViewById(R.id.width_dec_button).performClick();
        // Keeping the size's own name is not refused as a duplicate, and the edit replaces row 17
        // rather than adding a row.
        done("Desk Pad");
        assertTrue(activity.isFinishing());

        DocumentSizeSettingActivityTest.forgetList();
        RegistedDocumentSizeList stored = RegistedDocumentSizeList.getInstance(app);
        assertEquals(18, stored.size());
        assertEquals(8.4, stored.getItem(17).getWidth(), 0);
    }
}
