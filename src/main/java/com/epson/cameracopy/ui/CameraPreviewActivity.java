/*
 * Hosts the camera screen's fragment and passes it the "app_init" extra from the starting intent,
 * false when it is absent.
 */
package com.epson.cameracopy.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.epson.mobilephone.cameracopy.R;

/**
 * The camera screen: hosts CameraPreviewFragment.
 */
public class CameraPreviewActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_preview);

		// On recreation the fragment manager restores the existing fragment, so the fragment is
		// added only on a first create; adding it again would stack a second one.
		if (savedInstanceState == null) {
			CameraPreviewFragment fragment = new CameraPreviewFragment();
			// true only on the app's first start from the welcome screen
			fragment.setAppInitFlag(getIntent().getBooleanExtra("app_init", false));
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		}
	}
}
