/*
 * Information menu screen. The FAQ row hands the url_faq string resource to whichever app handles
 * ACTION_VIEW for that URI, the license row opens LicenseActivity, the about row opens
 * AboutActivity, and the back button calls onBackPressed.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.epson.mobilephone.cameracopy.R;

public class InformationActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        // Read once in onCreate; final so the click listener below can capture it.
        final String faqUrl = getString(R.string.url_faq);

        // set faq layout click
        findViewById(R.id.linearLayoutFAQ).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Start web browser
                Uri uri = Uri.parse(faqUrl);
                Intent openfaq = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(openfaq);
            }
        });

        // set license layout click
        findViewById(R.id.linearLayoutLicense).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InformationActivity.this, LicenseActivity.class);
                startActivity(intent);
            }
        });

        // set about epson layout click
        findViewById(R.id.linearLayoutAbout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InformationActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        // set back button click
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Listeners are set per view in onCreate, so this interface method does nothing.
     */
    @Override
    public void onClick(View v) {

    }

}
