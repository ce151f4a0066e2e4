/*
 * Shows a welcome screen for about a second, then runs the license check on the main thread. If
 * the user agrees, it opens the camera preview; if not, it closes. A background thread does the
 * wait and posts a message to mHandler, which calls checkLicense only while this activity has not
 * been destroyed.
 */
package com.epson.mobilephone.cameracopy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.epson.cameracopy.alt.LicenseAction;
import com.epson.cameracopy.alt.LicenseDialog;
import com.epson.cameracopy.ui.CameraPreviewActivity;

public class WelcomeActivity extends Activity {
	
	static final int	MESSAGE_CHECK_LICENSE = 1;

	private boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		Thread thWait = new Thread() {

			int wait = 0;

			public void run() {

				try {
					super.run();
					// Ten 100 ms sleeps make the roughly one-second delay; the finally block posts
					// the message even if a sleep is interrupted.
					while (wait < 1000) {
						sleep(100);
						wait += 100;
					}
				} catch (Exception e) {
				} finally {
					Message msg = Message.obtain(mHandler,
							MESSAGE_CHECK_LICENSE, null);  
					mHandler.sendMessage(msg);
				}
			}
		};
		thWait.start();

	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}
    
	
	
	Handler mHandler = new Handler (new Handler.Callback () {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CHECK_LICENSE:
				// The wait thread still sends after the screen is rotated or left; a destroyed
				// screen does not check (a recreated one sends its own message).
				if (!mDestroyed) {
					checkLicense();
				}
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	public void checkLicense() {
		
		// The dialog's agree or disagree answer decides whether the camera preview opens; both
		// paths finish this screen.
		LicenseDialog.check(this, new LicenseAction() {
			@Override
			public void agreeAction() {
		        Intent intent;
	            intent = new Intent(WelcomeActivity.this, CameraPreviewActivity.class);
	            // 初期立ち上げの時はtrue
	            intent.putExtra("app_init", true);
	            startActivity(intent);
	            finish();
			}
			
			@Override
			public void disagreeAction() {
				finish();
			}
		});
	}
}
