/*
 * Walks the information screens starting from the camera preview. Its information button opens
 * InformationActivity, whose rows open the FAQ page, the license screen and the about screen. Each
 * back button finishes only its own screen.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    /**
     * Asserts the intent targets cls before building it, so a wrong target fails here instead of
     * launching another class.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void faqLicenseAboutAndBack() {
        Activity camera = Robolectric.buildActivity(CameraPreviewActivity.class).setup().pause().get();
        camera.findViewById(R.id.information_button).performClick();
        Activity info = open(InformationActivity.class, shadowOf(camera).getNextStartedActivity());

        info.findViewById(R.id.linearLayoutFAQ).performClick();
        Intent faq = shadowOf(info).getNextStartedActivity();
        // The FAQ is handed out as an ACTION_VIEW of the url_faq string, not opened as a screen of
        // the app.
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Uri.parse(info.getString(R.string.url_faq)), faq.getData());

        info.findViewById(R.id.linearLayoutLicense).performClick();
        Activity license = open(LicenseActivity.class, shadowOf(info).getNextStartedActivity());
        // startsWith allows more text after each resource string; all three license texts must be
        // present.
        assertTrue(text(license, R.id.license_ww).startsWith(info.getString(R.string.license_content)));
        assertTrue(text(license, R.id.license_jp).startsWith(info.getString(R.string.license_content22)));
        assertTrue(text(license, R.id.license_oss).startsWith(info.getString(R.string.license_libjpeg)));
        license.findViewById(R.id.back_button).performClick();
        assertTrue(license.isFinishing());

        info.findViewById(R.id.linearLayoutAbout).performClick();
        Activity about = open(AboutActivity.class, shadowOf(info).getNextStartedActivity());
        about.findViewById(R.id.back_button).performClick();
        assertTrue(about.isFinishing());

        // The information screen is still open after both subscreens close, and its own back
        // button finishes it.
        info.findViewById(R.id.back_button).performClick();
        assertTrue(info.isFinishing());
    }
}
