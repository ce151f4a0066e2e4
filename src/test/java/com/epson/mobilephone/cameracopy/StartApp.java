/*
 * Launches whatever activity the manifest names as launcher, lets it run about three seconds, then
 * prints the visible texts of its window and of any dialog still showing. With start.ok set, it
 * also presses the dialog's positive button; if a next screen was started, it builds that screen
 * and prints its texts. Without start.ok only the next screen's class name is printed. Output goes
 * to standard output for a person to read, and nothing is asserted.
 */
package com.epson.mobilephone.cameracopy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (not a test: surefire's default patterns skip it; run it with
 * {@code mvn -q test -Dtest=StartApp}). Starts the manifest's launcher activity under Robolectric,
 * runs the main looper, and prints the texts of the screen and of any dialog on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // the launcher keeps its screen up for about a second before it goes on
        for (int i = 0; i < 30; i++) {
            // Real sleeps let background threads progress, and each idle runs what they posted to
            // the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        // The latest dialog may already be dismissed, so it is printed only while still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        // -Dstart.ok answers the dialog with its OK button, as the person at the phone would
        if (Boolean.getBoolean("start.ok") && dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Whatever the activity started, from its own timer or from the button press; null when
        // nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && Boolean.getBoolean("start.ok")) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextCls =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity nextActivity = Robolectric.buildActivity(nextCls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== screen: " + nextActivity.getClass().getName());
            print(nextActivity.getWindow().getDecorView());
        } else if (next != null) {
            System.out.println("== next screen: " + next.getComponent().getClassName());
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print their text too; empty texts are left out.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        // Walks the children depth first in child order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
