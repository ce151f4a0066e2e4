/*
 * Shows print progress for a list of image-and-layout items, either printing them on a local
 * printer or uploading them to a remote one through a bound EpsonService. Every step runs as a
 * message on mHandler on the UI thread. onCreate loads the settings and sends START_PRINT (remote)
 * or CHECK_PRINTER (local); the local path may first restore a Simple AP connection through
 * another activity, then starts a printer search. Service callbacks arrive on a binder thread and
 * only post messages: page percentages, errors, a continue signal (code 0 starts printing) and end
 * of job. FINISH unbinds the static service binding, sets the result code and closes the screen.
 */
package com.epson.cameracopy.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.cameracopy.printlayout.ImageAndLayout;
import com.epson.iprint.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.cameracopy.R;

import epson.print.CommonDefine;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;
import epson.print.screen.PrintSetting;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.MediaInfo;

import java.util.ArrayList;

public class CameraPrintProgress extends Activity implements CommonDefine {

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog: DIALOG_CONFIRM asks whether to
	 * cancel, and DIALOG_INFORM shows the error held in curError.
	 */
	private static final int DIALOG_CONFIRM = 1;
	private static final int DIALOG_INFORM = 0;

	/**
	 * Result code set by FINISH when the job was neither canceled nor failed.
	 */
	public static final int END_PRINT = 4;

	/**
	 * Result code set by FINISH when mError is true and the user did not cancel.
	 */
	public static final int RESULT_ERROR = 1000;

	/**
	 * Intent extra holding the parcelable ArrayList of ImageAndLayout to print; if it is absent,
	 * onCreate finishes before any layout is shown.
	 */
	public static final String KEY_IMAGE_AND_LAYOUT = "image_and_layout";	
	
	public static final String PREFS_NAME = "PrintSetting";
	Button mCancelButton;
	/**
	 * Static, so these are shared with any other instance; onCreate forces copies to 1 for remote
	 * printers or when one copy is set, which keeps the copy counter hidden.
	 */
	static ProgressBar mProgressPercent, mProgressPage, mProgressCopies;
	static int copies, fileIndex;
	static boolean isDocument = false, isContinue = false;
	TextView mPercent;
	TextView mPage;
	TextView mCopies;
	boolean bCancel = false;
	/**
	 * Set once the user confirms cancel; from then on mHandler drops every message except FINISH
	 * and SHOW_COMPLETE_DIALOG.
	 */
	boolean mCanceled = false;
	/**
	 * Read under mLock in onNotifyError to choose how the printer-not-found error codes are
	 * remapped, and in FINISH to decide whether a running search is canceled.
	 */
	private boolean bSearchingPrinter = false;
	private final int EPS_DUPLEX_NONE = 0;
	private final int EPS_JOB_CANCELED = 40;
	private ArrayList<ImageAndLayout> mImageAndLayoutList;
	int duplex = EPS_DUPLEX_NONE;
	/**
	 * Chosen in onCreate; it selects the upload path, the label text, the completion dialog and
	 * the ECC_LIB_ERROR mapping.
	 */
	private boolean isRemotePrinter = false;
	private String percentString = "";

	private Context context = null;
	/**
	 * True while CHECK_PRINTER_CONTINUE has a search running; onNotifyError only sends FINISH when
	 * it is false, and confirming cancel while it is true finishes at once.
	 */
	private boolean bSearching = false;

	/**
	 * Written on binder threads and read on the UI thread, so it is volatile; FINISH turns it into
	 * RESULT_ERROR.
	 */
	private volatile boolean mError = false;

	/**
	 * Set only by the cancel button of the continue dialog; it makes FINISH repost itself every
	 * 500 ms while the service still searches or prints.
	 */
	private volatile boolean mWaitEpsonServiceForFinish = false;
	private final String PERCENT = "PERCENT";
	/**
	 * Message codes handled by mHandler; they share one space with the FINISH and
	 * SHOW_COMPLETE_DIALOG codes below.
	 */
	private final int UPDATE_PERCENT = 0;
	private final int PRINT_NEXT_PAGE = 1;
	private final int START_PRINT = 2;
	private final int CONTINUE_PRINT = 3;
	private final int ERROR = 4;
	private final int FINISH = 5;
	private final int CHECK_PRINTER = 6;
	private final int CONFIRM = 7;
	private final int SHOW_COMPLETE_DIALOG = 8;
	private final int ECC_LIB_ERROR = 9;
	private final int CHECK_PRINTER_CONTINUE = 10;

	/**
	 * Request code for restoreKnownSimpleApForResult; onActivityResult matches on it.
	 */
	private final int CONNECTED_SIMPLEAP = 1;

	/**
	 * mLock guards the error-code remapping and the search check in FINISH; mLockInit wraps the
	 * bound check in init.
	 */
	private static final Object mLock = new Object();
	private static final Object mLockInit = new Object();
	private static final Object lockBCancel = new Object();

	/**
	 * These fields are static and shared by every instance. init() binds only while mEpsonService
	 * is null, and FINISH, or onDestroy without it, sets it back to null after unbinding.
	 */
	private static IEpsonService mEpsonService;
	private static IEpsonServiceCallback mCallback;
	private static ServiceConnection mEpsonConnection;

	private String printerIp;

	/**
	 * FINISH cancels a running search or print only while this is false.
	 */
	private static boolean bRestartactivity = false;
	/**
	 * sheets is the number of items in the list; curSheet and curCopy are 1-based counters that
	 * UPDATE_PERCENT advances at each page start.
	 */
	private int sheets;
	private int curSheet = 1;
	private int curCopy = 1;

	/**
	 * Static error code read by DIALOG_INFORM and looked up in MediaInfo.ErrorTable; 0 means no
	 * error.
	 */
	static int curError = 0;
	/**
	 * True while DIALOG_INFORM is shown; it makes ERROR replace the open dialog and stops
	 * DIALOG_CONFIRM from being built.
	 */
	private boolean isDialogOpen = false;

	/**
	 * Binds to EpsonService only while no binding exists. bindService is asynchronous:
	 * mEpsonService is set later in onServiceConnected. START_PRINT and CHECK_PRINTER_CONTINUE
	 * therefore retry every 100 ms until it is non-null.
	 */
	private void init() {
		synchronized (mLockInit) {
			if(mEpsonService != null){
				
				return;
			}

		}
		if (mEpsonService == null) {	
			EPLog.e("Epson", "mEpsonService = null");
			// Callback methods run on a binder thread, so each one only sets fields and posts to
			// mHandler; views and dialogs are touched on the UI thread.
			mCallback = new IEpsonServiceCallback.Stub() {
				// Sent 100 ms late; a percent of 0 or less marks the start of a new page in
				// UPDATE_PERCENT.
				public void onNotifyPage(int percent) throws RemoteException {
					Message msg = Message.obtain();
					msg.what = UPDATE_PERCENT;

					Bundle data = new Bundle();
					data.putInt(PERCENT, percent);
					msg.setData(data);
					/* post message with delay */
					mHandler.sendMessageDelayed(msg, 100);
				}

				public void onNotifyError(int status, int errorCode,
						boolean isContinueable) throws RemoteException {
					
					System.out.println("onNotifyError() call from printprogress.java: status: " + status + " err code: " + errorCode + " continue: " + isContinueable);

					// Remote errors go to ECC_LIB_ERROR with the code in arg1; a status with error
					// code 0 is ignored on this path.
					if (isRemotePrinter == true) {
						if (errorCode != 0) {
							Message msg = new Message();
							msg.what = ECC_LIB_ERROR;
							msg.arg1 = errorCode;
							mHandler.sendMessage(msg);
						}
					} else {
						if (errorCode != 0){
							synchronized (mLock) {
								// One group of codes is reported as -13001 while bSearchingPrinter
								// is true and as -1300 otherwise. For example, 102 with no search
								// flag becomes -1300, so DIALOG_INFORM shows the -1300 entry of
								// the error table.
								if ((errorCode == -1100
										|| errorCode == -1300
										|| errorCode == -1351 || errorCode == 102)
										&& bSearchingPrinter == true)
									errorCode = -13001;
								else if ((errorCode == -1100
										|| errorCode == -1300
										|| errorCode == -1351 || errorCode == 102)
										&& bSearchingPrinter == false)
									errorCode = -1300;
							}
							bSearchingPrinter = false;
							// These fields are set before ERROR is sent, because the handler and
							// DIALOG_INFORM read them to choose the message and the buttons.
							isContinue = isContinueable;
							curError = errorCode;
							mError = true;
							mHandler.sendEmptyMessage(ERROR);
						} else {
							// The dialog belongs to the UI thread, so it is removed there.
							mHandler.post(new Runnable() {
								public void run() {
									if (isDialogOpen){
										removeDialog(DIALOG_INFORM);
										isDialogOpen=false;
									}
								}
							});
							// A zero error code with status -1, not continuable and no search
							// running ends the screen.
							if (status == -1
									&& isContinueable == false
									& bSearching == false) {
								mHandler.sendEmptyMessage(FINISH);
							}
						}
					}
				}

				// Code 0 starts printing; EPS_JOB_CANCELED clears the error and finishes after one
				// second; any other code opens an error dialog without a continue button.
				public void onNotifyContinueable(int errorCode)
						throws RemoteException {
					EPLog.e("Epson", "onNotifyContinueable() CALL");
					synchronized (mLock) {
					}
					if (errorCode == 0) {
						triggerPrint();
					} else if (errorCode == EPS_JOB_CANCELED) {
						curError = 0;
						mHandler.sendEmptyMessageDelayed(FINISH, 1000);
					} else {
						mError = true;
						curError = errorCode;
						isContinue = false;
						mHandler.sendEmptyMessage(ERROR);
					}
				}

				// Only the IP is kept, and FINISH passes it to disableSimpleAP.
				@Override
				public void onFindPrinterResult(String printerName,
						String printerIp, String printerId,
						String printerSerialNo) throws RemoteException {
					CameraPrintProgress.this.printerIp = printerIp;
				}

				@Override
				public void onGetStatusState() throws RemoteException {
				}

				@Override
				public void onGetInkState() throws RemoteException {
				}

				// Only job id 0 is acted on: a remote upload shows the completion dialog, and a
				// local print finishes at once.
				public void onNotifyEndJob(int job_id) throws RemoteException {

					EPLog.i("PrintProgress", "onNotifyEndJob() call");
					if (job_id == 0) {
						if (isRemotePrinter) {
							mHandler.sendEmptyMessage(SHOW_COMPLETE_DIALOG);
						} else {
							mHandler.sendEmptyMessage(FINISH);
						}
					}
				}

			};

			mEpsonConnection = new ServiceConnection() {

				// Clears the binding, so any later handler step that needs the service waits or is
				// skipped.
				public void onServiceDisconnected(ComponentName name) {
					try {
						EPLog.e("Epson", "onServiceDisconnected() call");
						if (null != mEpsonService) {
							mEpsonService.unregisterCallback(mCallback);
						}
						EPLog.e("Epson", "onServiceDisconnected() finish");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					mEpsonService = null;
				}

				// Registers mCallback once the service is connected; until then no progress or
				// error notifications reach this screen.
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					mEpsonService = IEpsonService.Stub.asInterface(service);
					if (mEpsonService != null) {
						try {
							mEpsonService.registerCallback(mCallback);
							EPLog.e("Epson", "onServiceConnected() call");
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						EPLog.e("Epson", "onServiceConnected() call, mEpsonService = null");
					}
				}

			};
			EPLog.e("Epson", "bindService() call");
			// BIND_AUTO_CREATE starts the service if it is not already running.
			bindService(new Intent(CameraPrintProgress.this, EpsonService.class),
					mEpsonConnection, Context.BIND_AUTO_CREATE);
			EPLog.e("Epson", "bindService() finish");
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EPLog.e("Epson", "PrintProgress.java: onCreate() call");
		EPLog.e("Epson", "addFlags : FLAG_KEEP_SCREEN_ON ");
		// Keeps the screen on during the whole job; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		// Touching outside the window must not close the progress screen.
		localSetFInishOnTOuchOutside(false);

		// The error state is static or volatile and may remain from an earlier instance, so it is
		// reset here.
		mError = false;
		curError = 0;

		mWaitEpsonServiceForFinish = false;

		synchronized (mLockInit) {
			EPLog.e("Epson", "PrintProgress.java: onCreate() call init() funciton");
			// init takes mLockInit again itself; Java monitors are reentrant, so the nested lock
			// does not block.
			init();
		}

		// getExtras() must be non-null here, because the list below is read from the same bundle.
		isDocument = getIntent().getExtras().getBoolean("PRINT_DOCUMENT", false);
		// always print as a document
		isDocument = true;
		
		// Only the copies and duplex values of the loaded settings are used by this screen.
		PrintSetting setting = new PrintSetting(CameraPrintProgress.this,
				isDocument ? PrintSetting.Kind.document
						: PrintSetting.Kind.photo);

		setting.loadSettings();

		copies = setting.copiesValue;
		duplex = setting.duplexValue;

		mImageAndLayoutList = getIntent().getExtras().getParcelableArrayList(KEY_IMAGE_AND_LAYOUT);
		if (mImageAndLayoutList == null) {
			finish();
			return;
		}

		// The sheet count is the number of items, so each item counts as one page in the counters.
		sheets = mImageAndLayoutList.size();

		isRemotePrinter = MyPrinter.isRemotePrinter(this);

		setContentView(R.layout.progress_layout);

		context = this;
		mProgressPercent = (ProgressBar) findViewById(R.id.progress_percent);
		mPercent = (TextView) findViewById(R.id.percent);
		mProgressCopies = (ProgressBar) findViewById(R.id.progress_copies);
		mCopies = (TextView) findViewById(R.id.copies);
		mPage = (TextView) findViewById(R.id.page);
		mProgressPage = (ProgressBar) findViewById(R.id.progress_page);

		// With three items the label reads "1/3" and the page bar starts at 1*100/3 = 33.
		if (sheets > 1) {
			mPage.setText(getString(R.string.page) + ": " + curSheet + "/" + sheets);
			mProgressPage.setProgress(curSheet*100/sheets);
		} else {
			mProgressPage.setVisibility(View.INVISIBLE);
			mPage.setVisibility(View.INVISIBLE);
		}

		// With two copies locally the label reads "1/2" and the bar shows 50; otherwise copies is
		// set to 1 so UPDATE_PERCENT never shows copy progress.
		if (copies > 1 && isRemotePrinter == false ) {
			mCopies.setText(getString(R.string.copies) + ": " + curCopy + "/" + copies);
			mProgressCopies.setProgress(curCopy*100/copies);
		} else {
			mProgressCopies.setVisibility(View.INVISIBLE);
			mCopies.setVisibility(View.INVISIBLE);
			copies = 1;
		}

		mCancelButton = (Button)findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CancelPrint();
			}
		});

		/* init percent progress bar */
		bSearching = false;

		if (isRemotePrinter == true) {
			percentString = getString(R.string.epsonconnect_str_remote_print_file_uploading);
		} else {
			percentString = getString(R.string.printing);
		}
		mPercent.setText(percentString + "         " + "0%");
		mProgressPercent.setProgress(0);

		// A remote upload starts at once; a local print first checks the Simple AP connection and
		// searches for the printer.
		if (isRemotePrinter) {
			mHandler.sendEmptyMessage(START_PRINT);
		} else {
			mHandler.sendEmptyMessage(CHECK_PRINTER);
		}
		EPLog.i("Epson", "printProgress.java: onCreate() finish");
	}



	/**
	 * setFinishOnTouchOutside exists only from API 11, so older platforms skip the call.
	 */
	@TargetApi(11)
	private void localSetFInishOnTOuchOutside(boolean val) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(val);
		}
	}

	/**
	 * Starts a thread whose run body is empty, so it returns at once; FINISH calls this just
	 * before finish().
	 */
	void checkLoggerServer() {
		Thread printLoggerThread = new Thread() {
			@Override
			public void run() {
			}
		};
		printLoggerThread.start();
	}

	/**
	 * Called from the binder thread; the message makes START_PRINT run on the UI thread.
	 */
	private void triggerPrint() {
		mHandler.sendEmptyMessage(START_PRINT);// begin display page print

	}

	protected void onDestroy() {
		super.onDestroy();
		EPLog.e("Epson", "PrintProgress.java: onDestroy()call");
		EPLog.e("Epson", "clearFlags : FLAG_KEEP_SCREEN_ON ");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Drops the pending retry, start and error messages so none runs against the destroyed
		// screen; other message kinds are not removed here.
		mHandler.removeMessages(PRINT_NEXT_PAGE);
		mHandler.removeMessages(CONTINUE_PRINT);
		mHandler.removeMessages(START_PRINT);
		mHandler.removeMessages(ERROR);
		// A binding still held here (the screen is destroyed without FINISH, e.g. to be recreated)
		// is this instance's: its callback posts to this handler and only this context can unbind
		// it. It is released so that the next instance's init() binds with its own.
		if (mEpsonService != null) {
			try {
				mEpsonService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			unbindService(mEpsonConnection);
			mEpsonService = null;
		}
		EPLog.e("Epson", "PrintProgress.java: onDestroy() finish");

	}

	/**
	 * Only logs when no service is bound; no state changes.
	 */
	protected void onStop() {
		super.onStop();
		if (mEpsonService == null) {
			EPLog.e("Epson", "set bRestartactivity = true (2)");
		}

	}

	protected void onResume() {
		super.onResume();
		EPLog.e("Epson", "PrintProgress.java call onResume()");
	}

	protected void onPause() {
		super.onPause();

	}

	/**
	 * The framework builds a dialog once per id until removeDialog is called, so every dismissal
	 * calls removeDialog and the next show is rebuilt with the current curError.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_INFORM:
			EPLog.e("Epson", "show dialog: " + curError + " cancontinue: " + isContinue);
			// An error replaces the cancel question if that is showing.
			removeDialog(DIALOG_CONFIRM);
			// The returned array is used as message string id at index 0 and title string id at
			// index 1; an unknown code falls back to the NOT_IMPLEMENT strings.
			Integer[] error = MediaInfo.ErrorTable.getStringId(curError);
			if (error == null) {
				error = new Integer[] { R.string.NOT_IMPLEMENT,
						R.string.NOT_IMPLEMENT_TITLE, 1 };
			}
			// A non-continuable error offers only OK, which tells the service not to continue and
			// finishes; mError stays true, so the result is RESULT_ERROR unless the user canceled.
			if (!isContinue) {
				EPLog.e("Epson", "show str_ok button");
				AlertDialog.Builder AlertDialog_OK = new AlertDialog.Builder(
						this)
						.setCancelable(false)
						.setTitle(getString(error[1]))
						.setMessage(getString(error[0]))
						.setNegativeButton(getString(R.string.str_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											mEpsonService
													.confirmContinueable(false);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
										EPLog.e("Epson", "user click str_ok button");
										curError = 0;
										isDialogOpen=false;
										removeDialog(DIALOG_INFORM);
										mHandler.sendEmptyMessage(FINISH);
									}
								});
				// The search key is consumed so it cannot act while the dialog is up.
				AlertDialog_OK
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(
									DialogInterface dialogInterface, int i,
									KeyEvent event) {
								if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
									return true;
								return false;
							}
						});
				dialog = AlertDialog_OK.create();
			} else {
				// Continue tells the service to go on and clears the error state; Cancel declines,
				// sets the wait flag so FINISH keeps polling until the service stops, and finishes
				// with an error result.
				AlertDialog.Builder AlertDialog_CONTINUE = new AlertDialog.Builder(
						this)
						.setTitle(getString(error[1]))
						.setMessage(getString(error[0]))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.str_continue),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										try {
											mEpsonService
													.confirmContinueable(true);

											curError = 0;
											mError = false;
										} catch (RemoteException e) {
											e.printStackTrace();
										}
										isDialogOpen=false;
										removeDialog(DIALOG_INFORM);
									}
								})
						.setNegativeButton(getString(R.string.str_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										isDialogOpen=false;
										removeDialog(DIALOG_INFORM);
										try {
											mEpsonService
													.confirmContinueable(false);
											curError = 0;
										} catch (RemoteException e) {
											e.printStackTrace();
										}
										mWaitEpsonServiceForFinish = true;
										mError = true;
										EPLog.d("PrintProgress", "cont/cancel dialog. cancel clicked");
										mHandler.sendEmptyMessage(FINISH);
									}

								});
				AlertDialog_CONTINUE
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(
									DialogInterface dialogInterface, int i,
									KeyEvent event) {
								if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
									return true;
								return false;
							}
						});
				dialog = AlertDialog_CONTINUE.create();
			}
			break;
		// Built only when no error dialog is open; otherwise null is returned and no confirmation
		// dialog is created.
		case DIALOG_CONFIRM:
			if(!isDialogOpen){
			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this)
					.setTitle(null).setCancelable(false)
					.setMessage(getString(R.string.str_msg_scan_cancel))
					.setPositiveButton(getString(R.string.str_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Yes drops any queued next-page message and tells the service to
							// confirm the cancel; a RemoteException there is only printed, and the
							// screen still switches to the canceled state.
							mHandler.removeMessages(PRINT_NEXT_PAGE);
							try {

								EPLog.e("Epson", "user choice cancel print from GUI");
								int err = 0;
								if (mEpsonService != null) {
									err = mEpsonService.confirmCancel(true);
								}
								if (err == 0) {
									synchronized (lockBCancel) {
										EPLog.e("Epson", "===> set bCancel = true");
									}
								}
							}

							catch (RemoteException e) {
								e.printStackTrace();
							}
							removeDialog(DIALOG_CONFIRM);
							// From here on mHandler ignores progress and errors; the end of the
							// job still arrives as FINISH, or SHOW_COMPLETE_DIALOG turned into
							// FINISH.
							mCanceled = true;
							mCancelButton.setVisibility(View.INVISIBLE);
							mCancelButton.setEnabled(false);
							// While a printer search is running, cancel finishes the screen
							// directly.
							if (bSearching == true) {
								mHandler.sendEmptyMessage(FINISH);
								bSearching = false;
							}
						}
					}).setNegativeButton(getString(R.string.str_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							removeDialog(DIALOG_CONFIRM);
						}
					});
			confirmBuilder
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialogInterface,
								int i, KeyEvent event) {
							if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
								return true;
							return false;
						}
					});
			dialog = confirmBuilder.create();
			}
			break;
		}
		return dialog;
	}

	/**
	 * After the Simple AP activity, RESULT_OK resumes at CHECK_PRINTER_CONTINUE, which skips the
	 * Simple AP check; RESULT_CANCELED ends the screen, and other result codes are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CONNECTED_SIMPLEAP: // Connected simpleap
			switch (resultCode) {
			case Activity.RESULT_OK: {
				mHandler.sendEmptyMessage(CHECK_PRINTER_CONTINUE);
				break;
			}
			case Activity.RESULT_CANCELED: // Error simpleap
				mHandler.sendEmptyMessage(FINISH);
				break;
			}
			break;
		}
	}

	/**
	 * Created in a field initializer while the activity is built, so it is bound to the UI
	 * thread's looper; all state changes of the job run here.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			// After cancel, FINISH disables the Simple AP and then also runs the normal FINISH
			// case below; SHOW_COMPLETE_DIALOG becomes FINISH; every other message is dropped.
			if (mCanceled) {
				switch (msg.what) {
				case FINISH:
					WiFiDirectManager.disableSimpleAP(context, "printer" ,printerIp);
					break;
				case SHOW_COMPLETE_DIALOG:
					mHandler.sendEmptyMessage(FINISH);
					return true;
				default:
					return true;
				}
			}
			switch (msg.what) {

			// Percent is capped at 100. A value of 0 or less marks a new page: the counters are
			// shown and then advanced. With two sheets and two copies, the first page start shows
			// page 1/2, copy 1/2 and moves curSheet to 2. The second shows page 2/2, and curSheet
			// 3 wraps to 1 while curCopy becomes 2.
			case UPDATE_PERCENT: {
				int percent = msg.getData().getInt(PERCENT);
				if (percent >= 100) {
					percent = 100;
				}
				if (percent <= 0) {
					mProgressPercent.setProgress(0);
					mPercent.setText(percentString + "         " + "0%");
					if(sheets > 1){
						mPage.setText(getString(R.string.page) + ": " + curSheet + "/" + sheets);
						mProgressPage.setProgress(curSheet*100/sheets);
					}
					if(copies > 1){
						mCopies.setText(getString(R.string.copies) + ": " + curCopy + "/" + copies);
						mProgressCopies.setProgress(curCopy*100/copies);
					}
					curSheet++;
					if(curSheet > sheets) {
						curSheet = 1;
						curCopy++;
					}
					break;
				} else {
					mProgressPercent.setProgress(percent);
					mPercent.setText(percentString + "         " + percent + "%");
					break;
				}
			}

			// Clears mError before printing; while the service is not bound yet, it shows 0% and
			// retries every 100 ms. Exceptions from the print call are only printed, so no error
			// message is sent from here.
			case START_PRINT: {

				mError = false;

				if (mEpsonService != null) {
					try {
						bSearching = false;
						mEpsonService.printWithImagesAndLayouts(mImageAndLayoutList);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} else {
					EPLog.i("Epson", "Service or resource file not ready, please wait...");
					mPercent.setText(percentString + "         " + "0%");
					mProgressPercent.setProgress(0);
					mHandler.sendEmptyMessageDelayed(START_PRINT, 100);
					break;
				}

				break;
			}

			// Counters restart at 1. If a Simple AP restore activity was launched, the case
			// returns and waits for onActivityResult; otherwise it falls into
			// CHECK_PRINTER_CONTINUE.
			case CHECK_PRINTER: {
				/* reset page and copy counters */
				curSheet = 1;
				curCopy = 1;

				if (WiFiDirectManager.isNeedConnectSimpleAp(context ,"printer" )) {
					if (WiFiDirectManager.restoreKnownSimpleApForResult(
							CameraPrintProgress.this, "printer",
							CONNECTED_SIMPLEAP)) {
						return true;
					}
				}
				// fall through
			}

			// Retries every 100 ms until bound. A printer at location 1 with an id is searched in
			// mode 1, and one at location 3 with an IP in mode 2; any other printer raises error
			// -1351 with no continue. Printing itself starts only when onNotifyContinueable
			// reports code 0.
			case CHECK_PRINTER_CONTINUE: {
				/* check printer */
				if (mEpsonService != null) {
					try {
						EPLog.e("Epson", "begin probe printer before printing");
						MyPrinter printer = MyPrinter.getCurPrinter(CameraPrintProgress.this);
						String printerID = printer.getPrinterId();
						String printerIP = printer.getIp();
						if (null != printerID && printer.getLocation() == 1) {
							bSearching = true;
							mEpsonService.searchPrinters(printerID, printerIP,
									1);

						} else if (null != printerIP
								&& printer.getLocation() == 3) {
							bSearching = true;
							mEpsonService.searchPrinters(printerID, printerIP,
									2);

						} else {
							isContinue = false;
							curError = -1351;
							mError = true;
							mHandler.sendEmptyMessage(ERROR);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						break;
					}
				} else {
					mHandler.sendEmptyMessageDelayed(CHECK_PRINTER_CONTINUE,
							100);
					break;
				}
				break;
			}

			// Any open error dialog is removed first, so the new dialog is built with the latest
			// curError.
			case ERROR:
				EPLog.e("Epson", "NOTIFY ERROR");
				if (!isDialogOpen) {
					EPLog.e("Epson", "Show Error code:" + curError);

				} else {

					EPLog.e("Epson", "Remove and show Error code:" + curError);
					removeDialog(DIALOG_INFORM);

				}
				isDialogOpen=true;
				showDialog(DIALOG_INFORM);
				break;

			// While bound, it cancels a running search and a running print unless bRestartactivity
			// is set. If something was canceled and the wait flag is set, it retries in 500 ms.
			// Otherwise it unregisters, unbinds and clears the shared binding before closing.
			case FINISH: {
				EPLog.d("PrintProgress", "message FINISH : mError => " + mError + " mCanceled =>" + mCanceled);
				if (mEpsonService != null) {
					try {
						boolean need_to_wait = false;
						synchronized (mLock) {
							if (bSearchingPrinter == true && bRestartactivity == false && mEpsonService.isSearchingPrinter() == true) {
								EPLog.e("PrintProgress", "message FINISH: mEpsonService.cancelSearchPrinter()");
								need_to_wait = true;
								mEpsonService.cancelSearchPrinter();
							}
						}
						if (mEpsonService != null && mEpsonService.isPrinting()) {
							if(bRestartactivity == false) {
								need_to_wait = true;
								EPLog.d("PrintProgress", "message FINISH: mEpsonService.confirmCancel(true) call");
								mEpsonService.confirmCancel(true);
							}
						}
						if (need_to_wait && mWaitEpsonServiceForFinish) {
							EPLog.d("PrintProgress", "on message FINISH: sendEmptyMessageDelayed(FINISH...)");
							mHandler.sendEmptyMessageDelayed(FINISH, 500);
							return true;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					try {
						if (mEpsonService != null) {
							EPLog.e("PrintProgress", "message FINISH: mEpsonService.unregisterCallback() call");
							mEpsonService.unregisterCallback(mCallback);
							unbindService(mEpsonConnection);
							mEpsonService = null;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				// The result code follows the order canceled, then error, then END_PRINT. For
				// example, an error followed by a user cancel returns RESULT_CANCELED.
				int return_code = END_PRINT;
				if(mCanceled) {
					return_code = RESULT_CANCELED;
				}else if(mError) {
					return_code = RESULT_ERROR;
				}
				
				// When this screen runs inside a parent activity, the result is set on the parent.
				if(getParent() == null) {
					setResult(return_code);
				} else {
					getParent().setResult(return_code);
				}

				bSearching = false;

				EPLog.d("PrintProgress", "finish with return code => " + return_code);
				WiFiDirectManager.disableSimpleAP(context, "printer",printerIp);
				checkLoggerServer();
				finish();
				break;
			}

			// Shown only for remote uploads; OK sends FINISH, which returns END_PRINT unless an
			// error was flagged.
			case SHOW_COMPLETE_DIALOG:
				new AlertDialog.Builder(context)
						.setCancelable(false)
						.setMessage(
								getString(R.string.epsonconnect_str_remote_print_complete_file_upload)
										+ "\n"
										+ getString(R.string.epsonconnect_str_remote_print_complete_file_upload2)
										+ "\n\n"
										+ getString(R.string.epsonconnect_str_remote_print_complete_file_upload3))
						.setPositiveButton(getString(R.string.str_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mHandler.sendEmptyMessage(FINISH);
									}
								}).show();
				break;

			// Each known code selects a title and message from string resources, and some messages
			// append the code in hex. For -1208, Integer.toHexString gives "fffffb48", shown as
			// "0XFFFFFB48". mError is set first, so closing the dialog finishes with RESULT_ERROR.
			case ECC_LIB_ERROR: {
				mError = true;
				String title = null;
				String message = null;
				switch (msg.arg1) {
				case -1100: {
					title = getString(R.string.EC_ERR_COMM_ERROR_TITLE);
					message = getString(R.string.EC_ERR_COMM_ERROR);
					break;
				}
				case -1201: {
					title = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED_TITLE);
					message = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED);
					break;
				}
				case -1202: {
					title = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID_TITLE);
					message = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID);
					break;
				}
				case -1203: {
					title = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY_TITLE);
					message = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY);
					break;
				}
				case -1208: // fall through
				case -1209: {
					title = getString(R.string.ECC_ERR_SVR_BUSY_TITLE);
					message = getString(R.string.ECC_ERR_SVR_BUSY)
							+ "0X"
							+ (Integer.toHexString(msg.arg1)).toUpperCase()
							+ getString(R.string.ECC_ERR_SVR_BUSY2);
					break;
				}
				case -1205: {
					title = getString(R.string.ECC_ERR_SVR_FILE_TOO_LONG_TITLE3);
					message = getString(R.string.ECC_ERR_SVR_FILE_TOO_LONG3);
					break;
				}
				case -1206: {
					title = getString(R.string.epsonconnect_str_print_job_too_many_title);
					message = getString(R.string.epsonconnect_str_print_job_too_many);
					break;
				}
				// -1204 and -1200 share the general server message with -1056.
				case -1204: {
					// fall through
				}
				case -1200: {
					// fall through
				}
				case -1056: {
					title = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
					message = getString(R.string.ECC_ERR_SVR_GENERAL4)
							+ getString(R.string.ECC_ERR_SVR_GENERAL2)
							+ "0X"
							+ (Integer.toHexString(msg.arg1)).toUpperCase()
							+ getString(R.string.ECC_ERR_SVR_GENERAL3);
					break;
				}
				// Unknown codes show no dialog and do not finish, but mError stays true.
				default: {
					return true;
				}
				}
				showErrorDialog(title, message);
				break;
			}
			}
			return true;
		}
	});

	/**
	 * The service's cancelPrint is called before the user is asked, and Yes then calls
	 * confirmCancel(true); No only closes the question.
	 */
	private void CancelPrint() {
		try {
			if (mEpsonService != null) {
				mEpsonService.cancelPrint();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		showDialog(DIALOG_CONFIRM);
	}

	/**
	 * Back is ignored, so the job can only be left through the cancel button or the dialogs.
	 */
	@Override
	public void onBackPressed() {
		EPLog.e("Epson", "onBackPressed()call");
		// do nothing
	}

	/**
	 * Consumes only the search key; every other key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		EPLog.e("Epson", "onKeyDown() call");
		boolean isSearchKeyPressed = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_SEARCH) {
			EPLog.e("Epson", "onKeyDown() KEYCODE_SEARCH key press");
			isSearchKeyPressed = true;
		}
		return isSearchKeyPressed;
	}


	/**
	 * Used for remote errors; OK closes the dialog and sends FINISH.
	 */
	public void showErrorDialog(String title, String message) {
		new AlertDialog.Builder(this).setCancelable(false).setTitle(title)
				.setMessage(message)
				.setNegativeButton(getString(R.string.ok_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								mHandler.sendEmptyMessage(FINISH);
							}
						}).create().show();
	}
}
