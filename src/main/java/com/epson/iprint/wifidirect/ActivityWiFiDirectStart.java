/*
 * Shows the Wi-Fi Direct start screen and waits until the device reaches a printer's Simple AP.
 * The settings button launches ActivityControlWiFi for a result. When that returns, this screen
 * closes with RESULT_OK only if WiFiDirectManager.isSimpleAP reports the device on a Simple AP.
 * Otherwise it stays open for another try, or for the finish button, which cancels.
 */
package com.epson.iprint.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Wi-Fi Direct set-up: tells the user to join the printer's network in the Wi-Fi settings and
 * opens them. Finishes with RESULT_OK once the device is on a printer's Simple AP, and with
 * RESULT_CANCELED when the user closes the screen.
 */
public class ActivityWiFiDirectStart extends Activity {

    private static final String TAG = "ActivityWiFiDirectStart";

    /**
     * Request code that ties the ActivityControlWiFi result back to onActivityResult.
     */
    private static final int ID_WIFI_SETTINGS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifidirect_start);

        ((TextView) findViewById(R.id.title)).setText(R.string.str_wifidirect_settings);
        ((TextView) findViewById(R.id.textView1)).setText(R.string.str_wifidirect_start1);

        findViewById(R.id.wifiSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityWiFiDirectStart.this, ActivityControlWiFi.class);
                // Both flags are set to true for ActivityControlWiFi, which reads them under its
                // PROGRESS and WIFISETTINGS keys.
                intent.putExtra(ActivityControlWiFi.PROGRESS, true);
                intent.putExtra(ActivityControlWiFi.WIFISETTINGS, true);
                startActivityForResult(intent, ID_WIFI_SETTINGS);
            }
        });

        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code from ActivityControlWiFi is ignored and only the current connection
        // decides, so backing out of the settings while already on a Simple AP still counts as
        // success.
        if (requestCode == ID_WIFI_SETTINGS && WiFiDirectManager.isSimpleAP(this)) {
            EPLog.d(TAG, "Connected to a Simple AP");
            setResult(RESULT_OK);
            finish();
        }
    }
}
