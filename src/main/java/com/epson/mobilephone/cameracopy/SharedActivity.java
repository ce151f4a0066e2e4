/*
 * Receives a chosen printer through an intent whose action is INTENT_ACTION, and finishes at once
 * for any other action. It hands the printer's SSID to WiFiDirectManager, stores the printer
 * details in the PrintSetting preferences, and binds EpsonService. When the service connects, the
 * activity registers a callback, asks the service to update printer settings for the document
 * kind, then opens WelcomeActivity and closes itself. onDestroy cancels any printer search,
 * unregisters the callback and releases the binding. Any exception in onCreate also falls back to
 * WelcomeActivity.
 */
package com.epson.mobilephone.cameracopy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.epson.cameracopy.ui.CameraPrintSetting;
import com.epson.iprint.wifidirect.WiFiDirectManager;

import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;

public class SharedActivity extends Activity {
	
	/**
	 * Only intents with exactly this action are handled; a null or different action makes onCreate
	 * finish without reading any extras.
	 */
	public static final String INTENT_ACTION = "com.epson.mobilephone.cameracopy.sharedActivity";
	/**
	 * PRINTER_NAME, PRINTER_ID, PRINTER_IP, PRINTER_SERIAL and PRINTER_LOCATION name both the
	 * intent extras read in onCreate and the keys writePreference stores under PrintSetting.
	 */
	public static final String PRINTER_NAME = "PRINTER_NAME";
	public static final String PRINTER_ID = "PRINTER_ID";
	public static final String PRINTER_IP = "PRINTER_IP";
	public static final String PRINTER_SERIAL = "PRINTER_SERIAL";
	public static final String PRINTER_LOCATION = "PRINTER_LOCATION";
	public static final String RE_SEARCH = "RE_SEARCH";

    public static final String PRINTER_SSID = "PRINTER_SSID";
    /**
     * Its name() is what updatePrinterSettings receives once the service connects.
     */
    private final CameraPrintSetting.Kind PRINT_MODE_DOCUMENT = CameraPrintSetting.Kind.document;
	
	protected String receiveAction = null;
	protected String printerName = null;
	protected String printerId = null;
	protected String printerIp = null;
	protected String printerSerial = null;

    protected String printerSSID = null;
    /**
     * onCreate replaces this with the PRINTER_LOCATION extra, which defaults to 1 when the intent
     * does not carry it.
     */
    protected int    printerLocation = 0;

    public static final String PREFS_INFO_PRINT = "PrintSetting";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shared);

		try {
			Intent receiveIntent = getIntent();
			receiveAction = receiveIntent.getAction();
			if (receiveAction != null && receiveAction.equals(INTENT_ACTION)) {
				printerName = receiveIntent.getStringExtra(PRINTER_NAME);
				printerId = receiveIntent.getStringExtra(PRINTER_ID);
				printerIp = receiveIntent.getStringExtra(PRINTER_IP);
				printerSerial = receiveIntent.getStringExtra(PRINTER_SERIAL);
                printerSSID = receiveIntent.getStringExtra(PRINTER_SSID);
                printerLocation = receiveIntent.getIntExtra(PRINTER_LOCATION, 1);
                // With an SSID, it is saved for auto-connect under the "printer" key together with
                // the printer name; without one, that key's entry is cleared.
                if(printerSSID != null) {
                    WiFiDirectManager.setAutoConnectSSID(this, printerSSID, "printer", printerName);
                } else {
                    WiFiDirectManager.clearAutoConnectSSID(this, "printer");
                }
                writePreference();
                // BIND_AUTO_CREATE starts the service if needed; the rest of the flow goes on in
                // onServiceConnected, so this screen stays open until then.
                if (mEpsonService == null) {
					bindService(new Intent(SharedActivity.this, EpsonService.class), mEpsonConnection, Context.BIND_AUTO_CREATE);
					mIsBound = true;
				}
				
			} else {
				finish();
			}
		} catch(Exception e) {
			// A failure while reading extras, saving or binding sends the user to the welcome
			// screen instead of leaving this one open.
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
		}
	}

    private void writePreference() {
        // Nothing is stored unless name, id and IP are all present; the serial may be null and is
        // written as is, and the SSID is not stored here.
        if (printerName == null || printerId == null || printerIp == null) {
            return;
        }
        SharedPreferences settings = getSharedPreferences(PREFS_INFO_PRINT, Activity.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PRINTER_NAME, printerName);
        editor.putString(PRINTER_ID, printerId);
        editor.putString(PRINTER_IP, printerIp);
        editor.putString(PRINTER_SERIAL, printerSerial);
        editor.putInt(PRINTER_LOCATION, printerLocation);
        // commit writes synchronously, and its boolean result is not checked.
        editor.commit();
    }

	private IEpsonService mEpsonService = null;
	/** True once bindService has been called; onDestroy releases the binding. */
	private boolean mIsBound = false;

	private final ServiceConnection mEpsonConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				mEpsonService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mEpsonService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder in the AIDL proxy; a null result skips registration and
			// does not leave this screen.
			mEpsonService = IEpsonService.Stub.asInterface(service);
			if (mEpsonService != null) {
				try {
					mEpsonService.registerCallback(mCallback);
					mEpsonService.updatePrinterSettings(PRINT_MODE_DOCUMENT.name());
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					// Because this sits in finally, the move to the welcome screen happens even
					// when registerCallback or updatePrinterSettings throws.
					Intent intent = new Intent(SharedActivity.this, WelcomeActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}
	};

	/**
	 * Every callback body is empty, so events sent by the service are received and dropped.
	 */
	private final IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {

		@Override
		public void onGetStatusState() throws RemoteException {
		}

		@Override
		public void onFindPrinterResult(String name, String ip, String id, String serialNo)
				throws RemoteException {
		}

		@Override
		public void onNotifyPage(int printedPageNum) throws RemoteException {
		}

		@Override
		public void onNotifyContinueable(int errorBistFlags) throws RemoteException {
		}

		@Override
		public void onNotifyError(int printerStatus, int errNo, boolean close)
				throws RemoteException {
		}

		@Override
		public void onGetInkState() throws RemoteException {
		}

		@Override
		public void onNotifyEndJob(int endType) throws RemoteException {
		}
		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Both remote calls run only while the proxy is set; if cancelSearchPrinter throws,
		// unregisterCallback is skipped.
		if (mEpsonService != null) {
			try {
				mEpsonService.cancelSearchPrinter();
				mEpsonService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Released also when the service is not connected or a remote call above threw.
		if (mIsBound) {
			unbindService(mEpsonConnection);
		}
	}
}
