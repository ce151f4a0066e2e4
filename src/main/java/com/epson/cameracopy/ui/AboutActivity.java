/*
 * Shows the about screen from its layout, where the on-screen back button closes it.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.epson.mobilephone.cameracopy.R;

/**
 * Shows the app name, version and copyright.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // set back button click
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This does the same as the system back key, which by default finishes the
                // activity.
                onBackPressed();
            }
        });
    }
}
