/*
 * Shows three license texts, each built by joining string resources and placed in its own
 * TextView, plus a back button that calls onBackPressed.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

public class LicenseActivity extends Activity implements View.OnClickListener {

    /**
     * Break placed between resource strings: one gives a new line, and two leave a blank line
     * between paragraphs.
     */
    private static String enter = "\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        // Worldwide text. Parts content and content1, parts 8, 81 and 82, and parts 12 and 121 are
        // each joined by single breaks, so each group reads as one paragraph; every other part
        // follows a blank line. The resource order here is the reading order on screen.
        String license_WW = getString(R.string.license_content) + enter + getString(R.string.license_content1) + enter
                + enter + getString(R.string.license_content2) + enter + enter + getString(R.string.license_content3)
                + enter + enter + getString(R.string.license_content4) + enter + enter
                + getString(R.string.license_content5) + enter + enter + getString(R.string.license_content6) + enter
                + enter + getString(R.string.license_content7) + enter + enter + getString(R.string.license_content8)
                + enter + getString(R.string.license_content81) + enter + getString(R.string.license_content82) + enter
                + enter + getString(R.string.license_content9) + enter + enter + getString(R.string.license_content10)
                + enter + enter + getString(R.string.license_content11) + enter + enter
                + getString(R.string.license_content12) + enter + getString(R.string.license_content121) + enter
                + enter + getString(R.string.license_content13) + enter + enter
                + getString(R.string.license_content14);

        // Japanese text. Each part from 23 through 35 follows a blank line, and part 36 follows 35
        // after a single break.
        String license_JP = getString(R.string.license_content22)
                + enter
                + enter
                + getString(R.string.license_content23)
                + enter
                + enter
                + getString(R.string.license_content24)
                + enter
                + enter
                + getString(R.string.license_content25)
                + enter
                + enter
                + getString(R.string.license_content26)
                + enter
                + enter
                + getString(R.string.license_content27)
                + enter
                + enter
                + getString(R.string.license_content28)
                + enter
                + enter
                + getString(R.string.license_content29)
                + enter
                + enter
                + getString(R.string.license_content30)
                + enter
                + enter
                + getString(R.string.license_content31)
                + enter
                + enter
                + getString(R.string.license_content32)
                + enter
                + enter
                + getString(R.string.license_content33)
                + enter
                + enter
                + getString(R.string.license_content34)
                + enter
                + enter
                + getString(R.string.license_content35)
                + enter
                + getString(R.string.license_content36);

        // Open-source notices for libjpeg and OpenCV, separated by a line of dashes with a line
        // break on each side.
        String license_OSS = getString(R.string.license_libjpeg)
                + "\n------------------------\n"
                + getString(R.string.license_opencv);

        // The three texts go to separate views: license_ww, license_jp and license_oss.
        TextView textview = (TextView) findViewById(R.id.license_ww);
        textview.setText(license_WW);

        textview = (TextView) findViewById(R.id.license_jp);
        textview.setText(license_JP);

        textview = (TextView) findViewById(R.id.license_oss);
        textview.setText(license_OSS);

        // set back button click
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The back button has its own listener, so this interface method does nothing.
     */
    @Override
    public void onClick(View v) {

    }

}
