/*
 * Tests the document-size list screen. Rows come from the shared RegistedDocumentSizeList, and
 * tapping a row toggles a menu with buttons to select, edit, delete, add, or restore defaults.
 * Each check of stored sizes first calls forgetList, so getInstance reads the stored list instead
 * of the cached one. Delete and restore ask for confirmation in an alert dialog that answerYes
 * accepts. The second test recreates the activity between the delete request and its confirmation.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;
import com.epson.mobilephone.cameracopy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DocumentSizeSettingActivityTest {

    private Application app;
    private DocumentSizeSettingActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        forgetList();
    }

    /** Drops the shared list, so the next getInstance reads the file again. */
    static void forgetList() {
        // DocumentSizeEditActivityTest calls this too, so both test classes reset the list the
        // same way.
        ReflectionHelpers.setStaticField(RegistedDocumentSizeList.class, "sRegistedDocumentSizeList", null);
    }

    /**
     * Returns the controller so a test can recreate the activity; the field is reassigned on every
     * start and the helpers read it.
     */
    private ActivityController<DocumentSizeSettingActivity> start() {
        ActivityController<DocumentSizeSettingActivity> controller =
                Robolectric.buildActivity(DocumentSizeSettingActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.docsize_list);
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter instead of finding the one on screen; that is
        // enough to read its text and to pass to performItemClick.
        return list().getAdapter().getView(position, null, list());
    }

    private void tapRow(int position) {
        list().performItemClick(row(position), position, 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerYes() {
        // Presses the positive button of the latest dialog, then runs the work it posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.docsize_name)).getText().toString();
    }

    @Test
    public void listSelectsDeletesAddsAndRestoresDefaults() {
        start();
        // The defaults give 17 rows with Auto first; the current-size marker shows only on the
        // current row, which starts as Auto.
        assertEquals(17, list().getAdapter().getCount());
        assertEquals("Auto", name(row(0)));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.current_docsize_image).getVisibility());
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.current_docsize_image).getVisibility());

        View menu = activity.findViewById(R.id.document_size_menu);
        // Tapping the same row twice shows the menu and then hides it; Auto's menu keeps delete
        // disabled.
        tapRow(0);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertFalse(activity.findViewById(R.id.delete_button).isEnabled());
        tapRow(0);
        assertEquals(View.INVISIBLE, menu.getVisibility());

        // A4 in row 2 can be deleted but not edited. Select stores it as current and finishes the
        // screen.
        tapRow(2);
        assertEquals("A4", ((TextView) activity.findViewById(R.id.menu_text)).getText().toString());
        assertFalse(activity.findViewById(R.id.edit_button).isEnabled());
        assertTrue(activity.findViewById(R.id.delete_button).isEnabled());
        click(R.id.select_button);
        assertTrue(activity.isFinishing());
        forgetList();
        assertEquals("A4", RegistedDocumentSizeList.getInstance(app).getCurrentDocumentSize().getDocSizeName(app));

        start();
        // After deleting row 3, the stored list has 16 entries and A6 has moved up into position
        // 3.
        tapRow(3);
        click(R.id.delete_button);
        answerYes();
        assertEquals(16, list().getAdapter().getCount());
        forgetList();
        RegistedDocumentSizeList stored = RegistedDocumentSizeList.getInstance(app);
        assertEquals(16, stored.size());
        assertEquals("A6", stored.getItem(3).getDocSizeName(app));

        start();
        assertTrue(activity.findViewById(R.id.add_button).isShown());
        // Add starts the edit screen with a DocumentSizeInfo whose paper id is -2 and a
        // DocumentSizePos of -1.
        click(R.id.add_button);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentSizeEditActivity.class.getName(), add.getComponent().getClassName());
        DocumentSizeInfo info = add.getParcelableExtra("DocumentSize");
        assertEquals(-2, info.getPaperId());
        assertEquals(-1, add.getIntExtra("DocumentSizePos", 0));

        // Restoring defaults after confirmation brings back all 17 rows and makes Auto current
        // again, undoing both the delete and the A4 selection.
        click(R.id.clear_button);
        answerYes();
        assertEquals(17, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.current_docsize_image).getVisibility());
    }

    @Test
    public void deleteConfirmedAfterRotationDeletesTheChosenRow() {
        ActivityController<DocumentSizeSettingActivity> controller = start();
        tapRow(3);
        click(R.id.delete_button);
        // recreate destroys and rebuilds the activity while the confirmation dialog is pending, so
        // the field must be read again. Confirming afterwards must still delete row 3, leaving
        // Auto first and A6 at position 3.
        controller.recreate();
        activity = controller.get();
        answerYes();

        forgetList();
        RegistedDocumentSizeList stored = RegistedDocumentSizeList.getInstance(app);
        assertEquals(16, stored.size());
        assertEquals("Auto", stored.getItem(0).getDocSizeName(app));
        assertEquals("A6", stored.getItem(3).getDocSizeName(app));
    }
}
