/*
 * Runs an Android bound service whose AIDL binder lets clients find printers, query what media
 * they support and print, backed by native driver calls into the loaded library and, for remote
 * printers, by an EcClientLib session. A search runs on a SearchingThread that first waits out any
 * running job and then holds mLock for the whole blocking native search. Found printers, page
 * progress, errors and job end reach clients through the static RemoteCallbackList, with
 * broadcasts serialized by mLock. A print call stores the image list and then starts one worker:
 * the native page loop, the upload-and-start remote loop, or PrintAndLayoutThread. All three
 * workers take the mPrinting lock, so only one job runs at a time, and they poll the shared static
 * cancel flag between steps. The driver is initialized lazily in onBind or searchPrinters and
 * released in onUnbind.
 */
package epson.print.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.epson.cameracopy.printlayout.ImageAndLayout;
import com.epson.cameracopy.ui.CameraPrintSetting;
import com.epson.iprint.prtlogger.PrintLogger;
import com.epson.iprint.prtlogger2.PrintParams;
import com.epson.iprint.prtlogger2.iprint.PrintParamSetIprint;
import com.epson.iprint.wifidirect.WiFiDirectManager;

import epson.common.Info_paper;
import epson.print.CommonDefine;
import epson.print.EPImage;
import epson.print.EPImageCreator;
import epson.print.EPImageList;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;
import epson.print.Util.Photo;
import epson.print.Util.Utils;
import epson.print.ecclient.EcClientLib;
import epson.print.ecclient.EcClientLibUtil;
import epson.print.ecclient.EpsJobAttrib;
import epson.print.ecclient.EpsMediaSize;
import epson.print.ecclient.EpsMediaType;
import epson.print.ecclient.EpsSupportedMedia;
import epson.print.screen.PrintSetting;
import epson.print.widgets.MediaInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EpsonService extends Service {
    private final String TAG = "EpsonService";

    static {
        // Runs once, when the class is initialized, before any instance exists. Every native
        // method declared below resolves against this library, so if loading fails the class
        // cannot be used at all.
        System.loadLibrary("epson");
    }

    // Native Library
    private native int init_driver();

    /**
     * Called only from SearchingThread.run, with a timeout of 15 or 30 chosen there. The call
     * blocks while the search runs and reports each printer it finds back through the
     * epsNotifyDataChange overloads or onNotifyDataChange.
     */
    private native int search_printer(String printerID, String printerIP,
            int probeMethod, int timeout);

    /**
     * Selects one of the printers found by the last search, by its position in the results. The
     * binder's setCurPrinter calls it only after cancelling any search that is still running.
     */
    private native int set_printer(int index);

    private native int cancel_search_printer();

    private native int get_lang();

    private native int get_supported_media();

    /**
     * Native capability queries. The binder getters wrap each of them in mLock, and
     * updatePrinterSettings treats a null or empty paper-size array as a failure.
     */
    private native int[] get_paper_size();

    private native int[] get_paper_type(int paper_size_id);

    private native int[] get_quality(int paper_size_id, int layout);

    private native int[] get_paper_source(int paper_size_id, int paper_type_id,
            int layout);

    private native int[] get_color(int paper_size_id, int paper_type_id);

    private native int[] get_layout(int paper_size_id, int paper_type_id);

    /**
     * Element 0 is used as the width and element 1 as the height of the area that createPrintImage
     * and PrintAndLayoutThread scale each sheet into.
     */
    private native int[] get_printable_area();

    /**
     * After a job on a simple-AP connection, both print paths poll element 0 of this array until
     * it reads 0 or the poll limit is reached.
     */
    private native int[] get_printer_status();

    private native boolean is_printer_set();

    /**
     * Opens a native job. Every print worker then runs this sequence for each page: init_image,
     * start_page, print_page, end_page, release_image. Each worker calls end_job in its finally
     * block, so a job that has started is closed on every exit path.
     */
    private native int start_job(int paper_size_id, int paper_type_id,
            int layout, int print_quality, int paper_source, int color,
            int brightness, int contrast, int saturation, int print_direction,
            int duplex);

    private native int end_job();

    private native void release_driver();

    /**
     * Takes the path of a bitmap file that is already prepared: printImageFileName on the local
     * path, or the numbered .bmp file in PrintAndLayoutThread.
     */
    private native int init_image(String filename);

    private native int release_image();

    private native int start_page();

    /**
     * The main local loop passes true for every sheet of a copy except the last.
     * PrintAndLayoutThread passes false for every page.
     */
    private native int end_page(boolean has_next_page);

    private native int print_page();

    private native int end_job(int opt_halfcut);

    private native int cancel_print();

    private native int confirm_continue(boolean value);

    private native int confirm_cancel(boolean value);

    private native int perform_print(String filename, int paper_size_id,
            int paper_type_id, int layout, int print_quality,
            int paper_source, int color, int brightness, int saturation,
            int contrast, int print_direction, int duplex, int num, int options,
            boolean flag1, boolean flag2);

    private native int get_duplex(int paper_size, int paper_type);

    private native int active_print_page(String filename,  boolean topedge, boolean bottomedge);

    // Variable
    public static final String PREFS_NAME = "PrintSetting";
    /**
     * The number of one-second status polls made after a simple-AP job. Both wait loops sleep 5 s
     * before the first poll, so the whole wait lasts at most about 5 + 30 = 35 seconds.
     */
    private static final int DISABLE_SIMPLE_AP_TIMEOUT = 30; // 30s
    /**
     * Set true when the first printer result of a search arrives. It is reset to false when a
     * search starts and when it ends, and it is changed under mLockSearchingStatus.
     */
    public static boolean bNotifyPrinter = false;
    /**
     * Set by confirmCancel and polled by every print worker between driver steps. It is static so
     * the static nested PrintAndLayoutThread can read it. Each job clears it when it starts and
     * again in its finally block, so a cancel request made while no job is running is dropped by
     * the next job.
     */
    private static volatile boolean bCancelPrinting = false;
    /**
     * Records whether init_driver has run. onBind or searchPrinters sets it on first use, onUnbind
     * clears it after release_driver, and onRebind releases the driver and initializes it again.
     */
    private static boolean isInitDriver = false;

    /**
     * Set true only when a search that was given a non-empty printer id returns no error.
     */
    boolean bSetPrinter = false;
    /**
     * True while a print worker holds mPrinting. SearchingThread polls it and does not start a
     * native search until it turns false, and the binder's isPrinting reports it.
     */
    private boolean bPrinting = false;
    private volatile boolean bSearching = false;

    /**
     * The image creator that is currently building a print image, published under mCancelLock so
     * that confirmCancel can call requestStop on it mid-render. It is null between renders.
     */
    EPImageCreator mEPImageCreator;
    /**
     * Assigned by the binder's print call before the worker starts. The workers and
     * createPrintImage then read sheets from it by index, so replacing it while a job runs changes
     * which sheets the job reads.
     */
    private EPImageList gImageList;

    /**
     * These three hold the arguments of the most recent searchPrinters call. SearchingThread reads
     * them when it runs to choose the probe target and timeout.
     */
    private String id;
    private String ip;
    private int probeMethod;

    /**
     * The position of the next sheet to prepare. The print loop writes i + 1 here before starting
     * a helper thread, and the helper reads the field only when its run method executes.
     */
    private int mCreatetSheetIndex = 0;

    /**
     * The most recent search thread. It is never set back to null, so a later cancel or search
     * interrupts and joins a thread that may already have finished, which returns at once.
     */
    private SearchingThread searchingPrinter = null;
    /**
     * The worker built by the most recent print request. Each print call replaces it before
     * starting it.
     */
    private Thread printingThread = null;

    //Status
    private static final int EPS_PRNST_BUSY = 2;
    private static final int EPS_PRNST_ERROR = 4;

    //Error
    private static final int EPS_PRNERR_COMM = 102;
    private static final int EPS_ERR_PRINTER_NOT_SET = -1351;

    /**
     * The success code. Every native and remote return value is compared against it, and any other
     * value ends the job.
     */
    private static final int EPS_PRNERR_NOERROR = 0;

    //login
    private String mailAddress = "";
    private String accessKey = "";
    private String clientId = null;

    /**
     * One attribute set shared across remote calls. EpsonConnectCreateJob fills it, the ECPrinting
     * worker sets mCopies on it, and ChangePrintSetting then sends the whole set.
     */
    private EpsJobAttrib epsJobattrib = new EpsJobAttrib();

    //PrinterSetting
    private static final int EPS_MLID_BORDERLESS = 1;
    /**
     * The three paper sizes that createPrintImage and getPrintRotation rotate differently when
     * get_lang() returns 4.
     */
    private static final int EPS_MSID_LEGAL = 2;
    private static final int EPS_MSID_A3 = 62;
    private static final int EPS_MSID_B4 = 63;

    //search printer
    private volatile int mSearchCount = 0;

    // Debug text printed by javaDebugCB()
    public String debugString;

    /**
     * Prints debugString and then clears it. Whoever sets debugString must call this afterwards,
     * or the next message is appended to stale text.
     */
    public void javaDebugCB() {
        System.out.println(debugString);
        debugString = "";
    }

    /**
     * Reports status 0 to every registered callback. A RemoteException from a dead client is
     * logged and the loop moves on, so one failed client does not stop the others. mLock keeps
     * broadcasts from overlapping, because RemoteCallbackList does not allow a second
     * beginBroadcast before finishBroadcast.
     */
    public void epsNotifyEndJob() {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyEndJob(0);
                } catch (RemoteException e) {
                	EPLog.e("Epson", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Sends the same percent to every registered client. The remote worker calls it with 0, 25,
     * 50, 75 and 100 for each sheet.
     */
    public void epsNotifyPage(final int percent) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyPage(percent);
                } catch (RemoteException e) {
                    EPLog.e("Epson", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Splits a printer record on "||" into fields. With four fields they are name, ip, id and
     * serial. With three fields there is no serial, which stays "". Any other count puts the whole
     * string into the name. For example, "a||b||c" gives name a, ip b, id c and an empty serial.
     */
    public void epsNotifyDataChange(final String printerDataString) {
    	System.out.println("epsNotifyDataChange() call: " + printerDataString.toString());
    	String printerIp = "";
    	String printerId = "";
    	String printerName = "";
    	String printerSerialNo = "";
    	// The pipes are escaped because split takes a regular expression, in which a bare | means
    	// alternation.
    	String [] str = printerDataString.toString().split("\\|\\|");
        synchronized(mLockSearchingStatus) {
            // Marks under the search lock that this search has produced at least one result.
            if(!bNotifyPrinter) {
                bNotifyPrinter = true;
            }
        }

        synchronized (mLock) {
        	if (str.length == 4) {
        		if (str[3] != null) {
        			printerSerialNo = str[3]; 
        		}
        		printerName = str[0]; 
        		printerIp = str[1]; 
        		printerId = str[2]; 
        	} else if (str.length == 3){
        		printerName = str[0]; 
        		printerIp = str[1]; 
        		printerId = str[2]; 
        	} else {
        		printerName = printerDataString.toString();
        	}
        	
            
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onFindPrinterResult(printerName.toString(), printerIp.toString(), printerId.toString(), printerSerialNo.toString());
                } catch (RemoteException e) {
                    EPLog.e("Epson", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Does the same as the String overload, but the fields arrive already separated as char
     * arrays. No parsing is needed; each array is copied into a new String for the callback.
     */
    public void epsNotifyDataChange(char[] printerName, char[] printerIp,
			char[] printerId, char[] printerSerialNo) {
		synchronized (mLockSearchingStatus) {
			if (!bNotifyPrinter) {
				bNotifyPrinter = true;
			}
		}

		synchronized (mLock) {
			System.out
					.println("epsNotifyDataChange(char [], char [], char[], char[]) call, call service");
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).onFindPrinterResult(
							new String(printerName), new String(printerIp),
							new String(printerId), new String(printerSerialNo));
				} catch (RemoteException e) {
					EPLog.e("Epson", e.toString());
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Reads the client id from the PrintSetting preferences, or null if none is stored, and reads
	 * the mail address and access key of the current printer. ensureLogin calls it before every
	 * login check, so the credentials are taken from storage each time.
	 */
	private void updateLoginInfo() {
    	getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	clientId = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("PRINTER_CLIENT_ID", null);
		MyPrinter printerInfo = MyPrinter.getCurPrinter(this);
		mailAddress = printerInfo.getEmailAddress();
		accessKey = printerInfo.getRemotePrinterAccessKey(this);
    }
    // ---------------------------------------------------------------------
    // Private Method
    // ---------------------------------------------------------------------
    private synchronized void createSearchingThread() {
    	EPLog.e("Epson", "createSearchingThread() call");
        searchingPrinter = new SearchingThread();
    }

    /**
     * Delegates to the binder's cancelSearchPrinter, which interrupts and joins the thread, so
     * this call blocks until the search has stopped.
     */
    private void stopSearchingThread() throws RemoteException {
        if (searchingPrinter != null) {
            mBinder.cancelSearchPrinter();
        }
    }

    /**
     * Builds the local native-driver worker but does not start it; the binder's print call starts
     * printingThread afterwards. It always returns the success code, because job results reach
     * clients only through onNotifyEndJob.
     */
    private synchronized int createPrintingThread(final PrintSetting.Kind kind) {
        printingThread = new Thread() {
            @Override
            public void run() {
				// Holding mPrinting for the whole job makes a second print request wait until this
				// one finishes. getSupportedMedia takes the same lock, so capability queries also
				// wait for a running job.
				synchronized (mPrinting) {
                    PrintSetting printsettings = new PrintSetting(EpsonService.this, kind);
                    printsettings.loadSettings();
                    int paperSize = printsettings.paperSizeValue;
                    int paperType = printsettings.paperTypeValue;
                    int layout = printsettings.layoutValue;
                    int quality = printsettings.qualityValue;
                    int paperSource = printsettings.paperSourceValue;
                    int color = printsettings.colorValue;
                    int copies = printsettings.copiesValue;
                    int brightness = printsettings.brightnessValue;
                    int contrast = printsettings.contrastValue;
                    int saturation = printsettings.saturationValue;
                    int duplex = printsettings.duplexValue;
                    int feed_direction = printsettings.feedDirectionValue;
                    int date = printsettings.printdate;
                    int retStatus = EPS_PRNERR_NOERROR;
                    int i = 0;
                    int j = 0;
                    Thread createPrintImageThread = null;

                    // The cancel flag is cleared here so that a cancel left over from before this
                    // job does not abort it at the first check.
                    bPrinting = true;
                    bCancelPrinting = false; 

					PrintParams printParams = new PrintParams();
					// printerLocation is used only for the print log. A return of 1 from
					// get_lang() selects the IJ location, and any other value selects LP.
					if (get_lang() == 1) {
						printParams.printerLocation = PrintParams.PRINTER_LOCATION_LOCAL_IJ;
					} else {
						printParams.printerLocation = PrintParams.PRINTER_LOCATION_LOCAL_LP;
					}

					printParams.borderless = layout;
					printParams.monoOrColor = color;
					printParams.datePrintType = date;
					printParams.quality = quality;
					printParams.copyNum = copies;
					printParams.doubleSize = duplex;
					printParams.paperTypeId = paperType;
					printParams.paperSizeId = paperSize;
                    try {
	                    // Any status other than success is turned into an exception. The finally
	                    // block still runs end_job and reports the end of the job.
	                    retStatus = start_job(paperSize, paperType, layout, quality,
	                            paperSource, color, brightness, contrast, saturation,
	                            feed_direction, duplex);
	                    if (retStatus != EPS_PRNERR_NOERROR) {
	                        throw new Exception();
	                    }

	                    if (bCancelPrinting) {
	                        throw new Exception();
	                    }

	                    // The first sheet is rendered synchronously, so it is ready before the
	                    // loop starts. Later sheets are rendered by helper threads while the
	                    // previous sheet prints.
	                    createPrintImage(0, paperSize, color, duplex, layout, quality, date);

	                    // Copies form the outer loop, so output is collated. For example, three
	                    // images and two copies print sheets 0, 1, 2, 0, 1, 2.
	                    for (j = 0; j < copies; j++) {
	                        for (i = 0; i < gImageList.size(); i++) {
	                            EPImage image = gImageList.get(i);

	                            if (bCancelPrinting) {
	                                throw new Exception();
	                            }

	                            	// The helper reads this field when it runs. It is written just
	                            	// before the thread is created, and the join at the end of
	                            	// each iteration keeps the next write from happening while the
	                            	// helper still needs the value.
	                            	mCreatetSheetIndex = i + 1;
	    	                        // A new helper is built on every iteration, but it is started
	    	                        // only during the first copy and only if a next sheet exists.
	    	                        // Later copies reuse the files already prepared. For three
	    	                        // images, copy 0 starts helpers for sheets 1 and 2 only.
	    	                        createPrintImageThread = new Thread() {
	    	                        	
	    	                        	@Override
	    	                        	public void run() {
	    	                        		String str = gImageList.get(mCreatetSheetIndex).loadImageFileName;
	    	                        		// If the source file never becomes decodable, the
	    	                        		// sheet is not rendered and only an error is logged.
	    	                        		// The main loop then passes that sheet's existing
	    	                        		// printImageFileName to init_image.
	    	                        		boolean bCanDecorded = checkLoadImageFile(str);
	    	                        		if (bCanDecorded) {
	    	                        			createPrintImage(mCreatetSheetIndex, paperSize, color, duplex, layout, quality, date);	
	    	                        		} else {
	    	                        			EPLog.e(TAG, "Failed createPrintImage imagepath = " + str);
	    	                        		}
	    	                        	}
	    	                        	
	    	                        	// Polls up to 60 times, sleeping one second between polls.
	    	                        	// A bounds-only decode that yields no MIME type means the
	    	                        	// file is not readable yet. Once a type appears, a small
	    	                        	// RGB_565 decode must also succeed before the file counts
	    	                        	// as ready. An interrupt ends the wait and the method
	    	                        	// returns false.
	    	                        	boolean checkLoadImageFile(String imagePath) {
	    	                        		boolean bCanDecorded = false;
	    	                        		int count = 0;
	    	                        		// wait until the image file can be decoded
	    	                        		do {
	    	                        			BitmapFactory.Options op = new BitmapFactory.Options();
	    	                        			op.inJustDecodeBounds = true;
	    	                        			BitmapFactory.decodeFile(imagePath, op);
	    	                        				
	    	                        			String mimeType = op.outMimeType;
	    	                        			if (mimeType == null) {
	    	                        					EPLog.w(TAG, "waiting createPrintImage imagepath = " + imagePath);
	    	                        					try {
														sleep(1000);
													} catch (InterruptedException e) {
														e.printStackTrace();
														break;
													}
	    	    	                        			count++;
	    	                        			} else {
	    	                        				// check decoded FIle
	    	                        				op.inJustDecodeBounds = false;
													// Decodes at roughly 1/100 of the smaller side's
													// scale. For a 4000×3000 file this gives min(40, 30)
													// = 30, which BitmapFactory rounds down to a power
													// of two, 16, for a decode of about 250×187. A value
													// of 1 or less is treated as 1.
													op.inSampleSize = Math
															.min(op.outWidth / 100,
																	op.outHeight / 100);
													op.inPreferredConfig = Bitmap.Config.RGB_565;
	                    		
													final Bitmap bm = BitmapFactory
															.decodeFile(
																	imagePath, op);
	    	                        		
	    	                        				if (bm != null) {
	    	                        					bCanDecorded = true;
	    	                        					// The test bitmap exists only to prove the file
	    	                        					// decodes, so it is recycled at once to release its
	    	                        					// pixels.
	    	                        					bm.recycle();
	    	                        					EPLog.d(TAG, "go createPrintImage imagepath = " + imagePath);
	    	                        					break;
	    	                        				}
	    	                        				
	    	                        				EPLog.w(TAG, "waiting createPrintImage imagepath = " + imagePath);
													try {
														sleep(1000);
													} catch (InterruptedException e) {
														e.printStackTrace();
														break;
													}
	    	    	                        			count++;
	    	                        			}
	    	                        		} while (count < 60);
	    	                        		
	    	                        		return bCanDecorded;
	    	                        	}
	    	                        };

	    	                        // prepare the next sheet in the background during the first copy
	    	                        if (createPrintImageThread != null && j == 0) {
	    	                        	if (i + 1 < gImageList.size()) {
	    	                        		createPrintImageThread.start();
	    	                        	}
	    	                        }

	                            // printImageFileName was set by createPrintImage to the decoded
	                            // file, or to null if rendering failed. A non-success return from
	                            // the driver ends the job.
	                            retStatus = init_image(image.printImageFileName);
	                            if (retStatus != EPS_PRNERR_NOERROR) {
	                                throw new Exception();
	                            }

	                            if (bCancelPrinting) {
	                                throw new Exception();
	                            }

	                            // Start Page
	                            retStatus = start_page();
	                            if (retStatus != EPS_PRNERR_NOERROR) {
	                                throw new Exception();
	                            }

	                            if (bCancelPrinting) {
	                                throw new Exception();
	                            }

	                            // Print Page
	                            retStatus = print_page();
	                            if (retStatus != EPS_PRNERR_NOERROR) {
	                                throw new Exception();
	                            }

	                            if (bCancelPrinting) {
	                                throw new Exception();
	                            }

	                            // End Page
	                            if (i < (gImageList.size() - 1)) {
	                                retStatus = end_page(true);
	                            } else {
	                                retStatus = end_page(false);
	                            }
	                            if (retStatus != EPS_PRNERR_NOERROR) {
	                                throw new Exception();
	                            }

	                            if (bCancelPrinting) {
	                                throw new Exception();
	                            }

	                            // release image
	                            release_image();
	                            
	                            // This waits until the next sheet's file is fully written before
	                            // the next iteration passes it to init_image. A helper that was
	                            // never started (the last sheet) is not alive, so join returns at
	                            // once.
	                            if (createPrintImageThread != null && j == 0) {
	                            	createPrintImageThread.join();
	                            }
	                            
	                            if (bCancelPrinting) {
	                                throw new Exception();
	                            }
	                        } // end for (i)

	                        // Print doublesize: blank back side after an odd sheet count, except for the last copy
	                        if (duplex != 0 && i != 0 && i % 2 == 1 && j != copies - 1) {
	                            start_page();
	                            end_page(false);
	                        }
	                    } // end for (j)
                    } catch (Exception e) {
	                    	e.printStackTrace();
                    } finally {
	                    // end_job runs on every exit from the try block, including early throws
	                    // right after start_job.
	                    end_job();
	                    // A driver status of 40, or any cancel, is reported to clients as success.
	                    if (retStatus == 40 || bCancelPrinting) {
	                        retStatus = EPS_PRNERR_NOERROR;
	                    }
	                    // On an early exit during the first copy a helper may still be running.
	                    // Joining it here keeps it from writing files after the job has been
	                    // logged and reported.
	                    if (createPrintImageThread != null && j == 0) {
	                    	try {
								createPrintImageThread.join();
							} catch (Exception e) {
								e.printStackTrace();
							}
	                    }
						// i is the sheet loop position reached when the job stopped, so the log
						// reflects how many sheets were handled.
						PrintParamSetIprint.makeUpPrintParams(printParams, EpsonService.this.getApplicationContext(), gImageList, i);
						PrintLogger.onPrintEnd(EpsonService.this.getApplicationContext(), printParams);

	                    // On a simple-AP connection the worker waits 5 s, then polls the printer
	                    // status every second until element 0 reads 0 or DISABLE_SIMPLE_AP_TIMEOUT
	                    // polls have passed. The end-of-job callback therefore arrives only after
	                    // this wait.
	                    if(WiFiDirectManager.isSimpleAP(EpsonService.this.getApplicationContext())) {
	                        try {
								int count = 0;
								Thread.sleep(5*1000);
								int status[];
								do {
	                            	status = get_printer_status();
									EPLog.i(TAG,
											"Waiting DisableWifiDirect status = "
													+ status[0]);
									Thread.sleep(1000);
									count++;
									if (count >= DISABLE_SIMPLE_AP_TIMEOUT) {
										EPLog.w(TAG,
												"Waiting DisableWifiDirect timeout.");
										break;
									}
	                            } while (status[0] != 0);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	                    }
	                    // The flags are cleared before the callback is sent, so a client reacting
	                    // to the end of the job sees isPrinting() as false.
	                    bPrinting = false;
	                    bCancelPrinting = false;
	                    onNotifyEndJob(retStatus);
                    }
                }
            }
        };

        return EPS_PRNERR_NOERROR;
    }

    /**
     * Builds the remote-printer worker without starting it. SOURCE_TYPE from preferences, 2 by
     * default, chooses the flow. Types 2 and 3 create a job, convert each sheet to JPEG, upload
     * it, set copies and start printing. Type 1 uploads nothing; it sets copies, picks a page
     * range and starts printing.
     */
    private synchronized int createECPrintingThread(final PrintSetting.Kind kind) {
        printingThread = new Thread() {
            @Override
            public void run() {
                synchronized (mPrinting) {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    PrintSetting printsettings = new PrintSetting(EpsonService.this, kind);
                    printsettings.loadSettings();
                    int paperSize = printsettings.paperSizeValue;
                    int paperType = printsettings.paperTypeValue;
                    int layout = printsettings.layoutValue;
                    int quality = printsettings.qualityValue;
                    int paperSource = printsettings.paperSourceValue;
                    int color = printsettings.colorValue;
                    int copies = printsettings.copiesValue;
                    int brightness = printsettings.brightnessValue;
                    int contrast = printsettings.contrastValue;
                    int saturation = printsettings.saturationValue;
                    int duplex = printsettings.duplexValue;
                    int feed_direction = printsettings.feedDirectionValue;

                    int retStatus = 0;
                    // i starts at 1, so the source-type-1 flow, which never runs the sheet loop,
                    // logs a page index of 1.
                    int i = 1;
                    int j = 0;
					Thread createPrintImageThread = null;

                    bPrinting = true;
                    bCancelPrinting = false; 

                    PrintParams printParams = new PrintParams();
                    printParams.printerLocation = PrintParams.PRINTER_LOCATION_REMOTE;

                    printParams.borderless = layout;
                    printParams.monoOrColor = color;
                    printParams.datePrintType = 0;
                    printParams.quality = quality;
                    printParams.copyNum = copies;
                    printParams.doubleSize = duplex;
                    printParams.paperTypeId = paperType;
                    printParams.paperSizeId = paperSize;
                    SharedPreferences setting = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    int sourceType = setting.getInt("SOURCE_TYPE", 2);
                    try {
                        EPImage image = gImageList.get(0);
                        // Type 3 sends the image's webUrl as the job's path, and type 2 sends the
                        // local load path. Any other value skips both branches, and the job ends
                        // with status 0.
                        if ((sourceType == 2) || (sourceType == 3)) {
                            String path = image.loadImageFileName;
                            if (sourceType == 3) {
                                path = image.webUrl;
                            }

                            // Preview sizes are 0 here. EpsonConnectCreateJob reads the file size
                            // and preview sizes only for source type 1, which this branch never
                            // passes.
                            retStatus = mBinder.EpsonConnectCreateJob(sourceType, path, paperSize, paperType, layout, quality, paperSource, color, brightness, contrast, saturation, feed_direction, duplex, 0, 0);
                            if (retStatus != 0) {
                                throw new Exception();
                            }

                            if (bCancelPrinting) {
                                throw new Exception();
                            }

                            // The first sheet is rendered synchronously. A helper then renders
                            // sheet i + 1 while sheet i is converted and uploaded.
                            createPrintImage(0, paperSize, color, duplex, layout, quality, 0);

                            for(i = 0; i < gImageList.size(); i++) {
                                image = gImageList.get(i);

                                // Progress for each sheet is reported as 0, 25, 50, 75 and 100
                                // percent, one step per stage.
                                epsNotifyPage(0);

                                if (bCancelPrinting) {
                                	// A cancel sets the status to success first, so the error
                                	// broadcast and the end-of-job callback both carry 0.
                                	retStatus = EpsonService.EPS_PRNERR_NOERROR;
                                    throw new Exception();
                                }
                                
									mCreatetSheetIndex = i + 1;
									// Unlike the local path, this helper does not wait for the
									// source file to become decodable. Since there is no copy loop
									// here, a helper starts on every pass that has a next sheet.
									createPrintImageThread = new Thread() {
										@Override
										public void run() {
											createPrintImage(mCreatetSheetIndex,
													paperSize, color, duplex,
													layout, quality, 0);
										}
										
									};
									if (createPrintImageThread != null) {
										if (i + 1 < gImageList.size()) {
											createPrintImageThread.start();
										}
									}

                                epsNotifyPage(25);

                                EPImageCreator imageCreator = new EPImageCreator();
                                // A JPEG conversion failure is replaced with -1200 before the job
                                // ends, so clients receive that code and not the creator's own
                                // status.
                                retStatus = imageCreator.createJpegImage(image, 100);
                                if (retStatus != 0) {
                                	retStatus = -1200;
                                    throw new Exception();
                                }

                                epsNotifyPage(50);

                                if(bCancelPrinting) {
                                	retStatus = EpsonService.EPS_PRNERR_NOERROR;
                                    throw new Exception();
                                }

                                // Upload
                                retStatus = mBinder.EpsonConnectUploadFile(image.decodeImageFileName, i + 1);
                                if (retStatus != 0) {
                                    throw new Exception();
                                }

                                epsNotifyPage(75);

                                if(bCancelPrinting) {
                                	retStatus = EpsonService.EPS_PRNERR_NOERROR;
                                    throw new Exception();
                                }

                                // j is never changed in this method, so the join always runs. It
                                // keeps the next iteration from reading a sheet whose render is
                                // still in progress.
                                if (createPrintImageThread != null && j == 0) {
                                	createPrintImageThread.join();
                                }

                                epsNotifyPage(100);
                                if(bCancelPrinting) {
                                	retStatus = EpsonService.EPS_PRNERR_NOERROR;
                                    throw new Exception();
                                }
                            }

                            // The copy count is set on the shared attributes only after all
                            // uploads, just before ChangePrintSetting sends them to the server.
                            epsJobattrib.mCopies = copies;

                            retStatus = mBinder.EpsonConnectChangePrintSetting();
                            if (retStatus != 0) {
                                throw new Exception();
                            }

                            if(bCancelPrinting) {
                                throw new Exception();
                            }

                            // Print
                            retStatus = mBinder.EpsonConnectStartPrint(0,0);
                            if (retStatus != 0) {
                                throw new Exception();
                            }

                        } else if (sourceType == 1) {
                            image = gImageList.get(0);
                            epsNotifyPage(0);

                            if(bCancelPrinting) {
                                throw new Exception();
                            }

                            epsJobattrib.mCopies = copies;
                            retStatus = mBinder.EpsonConnectChangePrintSetting();
                            if (retStatus != 0) {
                                throw new Exception();
                            }


                            epsNotifyPage(50);
                            if(bCancelPrinting) {
                                throw new Exception();
                            }

                            // printPageNum is computed from the stored range before the range may
                            // be zeroed below. For example, start 3 and end 5 give 3 pages.
                            int start = printsettings.startValue;
                            int end = printsettings.endValue;

                            printParams.printPageNum =end - start + 1;

                            SharedPreferences connectSettings = getSharedPreferences("PREFS_EPSON_CONNECT", MODE_PRIVATE);
                            boolean isShowPreview = connectSettings.getBoolean("ENABLE_SHOW_PREVIEW", false);

                            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            boolean isAllPage = printsettings.printAll;
                            // The stored range is kept only when preview is enabled in
                            // PREFS_EPSON_CONNECT and printAll is false. Otherwise 0,0 is sent.
                            if(!isShowPreview || isAllPage) {
                                start = 0;
                                end = 0;
                            }

                            if(bCancelPrinting) {
                                throw new Exception();
                            }
                            retStatus = mBinder.EpsonConnectStartPrint(start,end);
                            if (retStatus != 0) {
                                throw new Exception();
                            }

                            epsNotifyPage(100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        synchronized (mLock) {
                            final int N = mCallbacks.beginBroadcast();
                            for (int n = 0; n < N; n++) {
                                try {
                                    mCallbacks.getBroadcastItem(n).onNotifyError(0, retStatus, false);
                                } catch (RemoteException ex) {
                                    EPLog.e(TAG, ex.toString());
                                }
                            }
                            mCallbacks.finishBroadcast();
                        }

                    } finally {
                        try {
                            // The helper is joined before the remote job is closed. EndJob is
                            // skipped for source type 1, where this worker never called CreateJob.
                            if (createPrintImageThread != null && j == 0) {
                                createPrintImageThread.join();
                            }
                            if(sourceType != 1) {
                                mBinder.EpsonConnectEndJob();
                            }
                            PrintParamSetIprint.makeUpPrintParams(printParams, EpsonService.this.getApplicationContext(), gImageList, i);
                            PrintLogger.onPrintEnd(EpsonService.this.getApplicationContext(), printParams);
                            
                            onNotifyEndJob(retStatus);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        // These flag resets sit outside the inner try, so they run even if the
                        // join, the logging or the callback throws.
                        bPrinting = false;
                        bCancelPrinting = false;
                    }
                }
            }
        };

        return EPS_PRNERR_NOERROR;
    }

    /**
     * Renders sheet index into the file named by decodeImageFileName, or sets printImageFileName
     * to null on any exception. The creator is published under mCancelLock for the length of the
     * render, so confirmCancel can stop it. Rotation is added to image.rotate, not set, so each
     * call on the same image turns it further.
     */
    private String createPrintImage(int index, int paperSize, int color, int duplex, int layout, int quality, int date) {
    	EPImage image = gImageList.get(index);
    	EPImageCreator imageCreator = new EPImageCreator();
    	 synchronized (mCancelLock) {
             mEPImageCreator = imageCreator;
         }
    	 
        System.gc();
	    try {
	        // When get_lang() returns anything but 4, a landscape sheet turns 90°. When it returns
	        // 4, a landscape sheet turns only for A3, B4 or Legal, and a portrait sheet turns only
	        // for other sizes. For example, a portrait sheet of any other size turns 90° in that
	        // case.
	        if(mBinder.getLang() != 4 && image.isPaperLandScape) {
	            image.rotate += 90;
	        } else if(mBinder.getLang() == 4 && image.isPaperLandScape && (paperSize == EPS_MSID_A3||paperSize ==  EPS_MSID_B4 || paperSize == EPS_MSID_LEGAL)) {
	            image.rotate += 90;
	        } else if(mBinder.getLang() == 4 && !image.isPaperLandScape && !(paperSize == EPS_MSID_A3||paperSize ==  EPS_MSID_B4 || paperSize == EPS_MSID_LEGAL)) {
	            image.rotate += 90;
	        }
	
	        // Odd indexes are back sides in duplex. They turn a further 180° when get_lang() is 1
	        // with duplex 1, or when it is 4 with duplex 1 on A3, B4 or Legal, or with duplex 2 on
	        // other sizes.
	        if(duplex != 0 && (index % 2)==1) {
	            if(mBinder.getLang() == 1 && duplex == 1) {
	                image.rotate += 180;
	            } else if(mBinder.getLang() == 4 && ((paperSize == EPS_MSID_A3 || paperSize ==  EPS_MSID_B4 || paperSize == EPS_MSID_LEGAL) && duplex == 1 || !(paperSize == EPS_MSID_A3 || paperSize ==  EPS_MSID_B4 || paperSize == EPS_MSID_LEGAL) && duplex == 2)) {
	                image.rotate += 180;
	            }
	        }
	
	        if (bCancelPrinting) {
	            throw new Exception();
	        }
	
	        // For a local printer the driver's printable area is used as is. A remote printer
	        // instead takes the paper's size with borders (layout 2) or without them (layout 1).
	        // Any other layout leaves both values at 0.
	        int[] area = get_printable_area();
	        boolean isRemotePrinter = MyPrinter.isRemotePrinter(this);
	        if (isRemotePrinter) {
	            MediaInfo.PaperSize_constants pc = new MediaInfo.PaperSize_constants();
	            Info_paper info_paper = pc.getStringId(paperSize);
	            area = new int[2];
	            if (layout == 2) {
	                area[0] = info_paper.getPaper_width_boder();
	                area[1] = info_paper.getPaper_height_boder();
	            } else if (layout == EPS_MLID_BORDERLESS) {
	                area[0] = info_paper.getPaper_width_boderless();
	                area[1] = info_paper.getPaper_height_boderless();
	            }

	            // Shrinks the remote area to the source image while keeping the paper's aspect
	            // ratio. For example, an area of 1000×1400 and an image of 1200×800 give ratio
	            // 0.714, height 800 and width 571. An image larger than the area on both sides
	            // leaves the area unchanged.
	            if (image.srcWidth > area[0] && image.srcHeight <= area[1]) {
	                float whRatio = (float) area[0] / area[1];
	                area[1] = image.srcHeight;
	                area[0] = (int) (area[1] * whRatio);
	            } else if (image.srcWidth <= area[0] && image.srcHeight > area[1]) {
	                float whRatio = (float) area[1] / area[0];
	                area[0] = image.srcWidth;
	                area[1] = (int) (area[0] * whRatio);
	            } else if (image.srcWidth <= area[0] && image.srcHeight <= area[1]) {
	                float whRatio = 0.0f;
	                if (image.srcWidth < image.srcHeight) {
	                    whRatio = (float) area[1] / area[0];
	                    area[0] = image.srcWidth;
	                    area[1] = (int) (area[0] * whRatio);
	                } else {
	                    whRatio = (float) area[0] / area[1];
	                    area[1] = image.srcHeight;
	                    area[0] = (int) (area[1] * whRatio);
	                }
	            }
	        }

	        imageCreator.createPrintImage(image, area[0], area[1], paperSize, layout, color, isRemotePrinter);

	        // The date is centered only for a borderless layout when get_lang() returns 1. The
	        // date text comes from the source file and the date setting.
	        if (date != 0) {
	            boolean isCenter = layout == EPS_MLID_BORDERLESS;
	            if (get_lang() != 1)
	                isCenter = false;
	            String datetimeStr = Photo.getDateTimeSystem(image.loadImageFileName, date);
	            imageCreator.writeDate(image, area[0], area[1], datetimeStr, get_lang(),
	                    quality, isCenter);
	        }
	
	        // Success is marked by pointing the print file at the rendered output. The catch block
	        // sets it to null, which callers pass on to init_image.
	        image.printImageFileName = image.decodeImageFileName;
	    } catch (Exception e) {
	        image.printImageFileName = null;
        }
	    // Cleared after the render, so a later cancel does not call requestStop on a creator that
	    // has already finished.
	    synchronized (mCancelLock) {
          mEPImageCreator = null;
      }
        return image.printImageFileName;
    }

    // ---------------------------------------------------------------------
    // AIDL
    // ---------------------------------------------------------------------
    static final RemoteCallbackList<IEpsonServiceCallback> mCallbacks = new RemoteCallbackList<IEpsonServiceCallback>();
    /**
     * Serializes callback broadcasts and the native capability queries. SearchingThread holds it
     * for the entire native search, so queries made during a search wait until the search ends.
     */
    private static final Object mLock = new Object();
    private final static Object mLockPrintingStatus = new Object();
    private final static Object mLockSearchingStatus = new Object();
    /**
     * The job lock: each print worker holds it for its whole run, and getSupportedMedia waits on
     * it too.
     */
    private final static Object mPrinting = new Object();

    /**
     * Serializes rendering-status polls and preview downloads on the remote client.
     */
    private final static Object mConnect = new Object();
    /**
     * Guards mEPImageCreator between the rendering thread and confirmCancel.
     */
    private final static Object mCancelLock = new Object();

    /**
     * The binder handed to clients. It owns one EcClientLib, initialized when the stub is built,
     * plus a cached login flag that ensureLogin sets and EpsonConnectGetSupportedMedia clears.
     * mRemotePrintMaxFileSize holds the limit from the last CreateJob.
     */
    private final IEpsonService.Stub mBinder = new IEpsonService.Stub() {

		int mRemotePrintMaxFileSize = 0;
    	EcClientLib mEcClientLib = new EcClientLib();
    	boolean mEpsonConnectlogin;
    	{
			mEcClientLib.Initialize();
			mEpsonConnectlogin = false;
		}

        // A null callback is ignored in both directions, not rejected.
        public void unregisterCallback(IEpsonServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }

        public void registerCallback(IEpsonServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }

        // Synchronized on the binder, so two searches cannot start at once. An earlier search
        // thread is interrupted (which also cancels the native search) and joined before the new
        // one starts. The driver is initialized here if no bind has done it. The method returns 0
        // at once, and results arrive later through onFindPrinterResult.
        public synchronized int searchPrinters(String id, String ip, int probeMethod) throws RemoteException {
            synchronized (mLockSearchingStatus) {
                bNotifyPrinter = false;
            }
            EpsonService.this.id = id;
            EpsonService.this.ip = ip;
            EpsonService.this.probeMethod = probeMethod;
            if (searchingPrinter != null) {
            	EPLog.d("EpsonService","searchPrinters() search intterrupt()");
                searchingPrinter.interrupt();
                try {
					searchingPrinter.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            mSearchCount++;
            if (mSearchCount > 1) {
            	EPLog.e(TAG, "search count error! mSearchCount => " + mSearchCount);
            }
            if(!isInitDriver){
                isInitDriver = true;
                init_driver();
            }
            createSearchingThread();
            searchingPrinter.start();
            return 0;
        }

        // Interrupts and joins the search thread, so the caller blocks until the native search
        // returns. With no thread yet it only logs, and it returns success in both cases.
        public synchronized int cancelSearchPrinter() throws RemoteException {
        	EPLog.e("Epson", "cancelSearchPrinter() call");
            if(searchingPrinter == null){
            	EPLog.e("Epson", "cancelSearchPrinter() finish1");
            } else {
	            searchingPrinter.interrupt();
	            try {
					searchingPrinter.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	EPLog.e("Epson", "cancelSearchPrinter() finish");
            }
            return EPS_PRNERR_NOERROR;
        }

        // The search is cancelled first because SearchingThread holds mLock during the whole
        // native search. Without the cancel, set_printer would wait for the full search timeout.
        public int setCurPrinter(int index) throws RemoteException {
            EPLog.d(TAG, "setCurPrinter(): " + index);
            cancelSearchPrinter();
            EPLog.e("Epson", "Finish cancelSearchPrinter()");
            synchronized (mLock) {
                EPLog.d(TAG, "Start set_printer()");
                int result = EpsonService.this.set_printer(index);
                EPLog.d(TAG, "setCurPrinter: result = " + result);
                return result;
            }
        }

        // Stores the list, chooses the remote or local worker with MyPrinter.isRemotePrinter and
        // starts it. It returns success immediately, and the job's outcome reaches clients only
        // through callbacks. PrintSetting.Kind.valueOf throws on an unknown name after the list
        // has already been stored.
        public int print(EPImageList imageList, String KindString) throws RemoteException {
            gImageList = imageList;
            boolean isRemotePrinter = MyPrinter.isRemotePrinter(EpsonService.this);
            PrintSetting.Kind kind = PrintSetting.Kind.valueOf(KindString);
            if (isRemotePrinter) {
                createECPrintingThread(kind);
            } else {
                createPrintingThread(kind);
            }
            if (printingThread != null) {
                printingThread.start();
            }
            return EPS_PRNERR_NOERROR;
        }
        
		// Does not use gImageList. Its settings come from CameraPrintSetting inside the thread,
		// and it takes mPrinting like the other workers.
		public int printWithImagesAndLayouts(List<ImageAndLayout> imageAndLayoutList) {
			printingThread = new PrintAndLayoutThread(EpsonService.this, imageAndLayoutList);
			printingThread.start();
			return EPS_PRNERR_NOERROR;
		}
        
        // Goes straight to the driver without taking any lock, so it can run while a worker holds
        // mPrinting.
        public int cancelPrint() throws RemoteException {
            return cancel_print();
        }

        public int getLang() throws RemoteException {
            synchronized (mLock) {
                int lang = get_lang();
                return lang;
            }
        };

        // Creates the supported-media folder first. For a remote printer the media list is written
        // to a file by EpsonConnectGetSupportedMedia, and for a local printer the native driver is
        // asked. Holding mPrinting makes the call wait while a job runs.
        public int getSupportedMedia(boolean isRemotePrinter, int sourceType, String mailAddress, String accessKey) throws RemoteException {
        	synchronized (mPrinting) {
				synchronized (mLock) {
					synchronized (mPrinting) {

						int ret;
						Utils utils = new Utils();
						utils.createTempFolder(CommonDefine.SUPPORT_MEDIA_FOLDER);
						if (isRemotePrinter) {
							ret = mBinder.EpsonConnectGetSupportedMedia(
									sourceType, mailAddress, accessKey);
						} else {
							ret = get_supported_media();
						}

						return ret;
					}
				}
			}
        }

        public int[] getPaperSize() throws RemoteException {
            synchronized (mLock) {
                int[] result = EpsonService.this.get_paper_size();
                return result;
            }
        }

        public int[] getPaperType(int paperSizeId) throws RemoteException {
            synchronized (mLock) {
                int[] result = EpsonService.this.get_paper_type(paperSizeId);
                return result;
            }
        }

        public int[] getLayout(int paperSizeId, int paperTypeId) throws RemoteException {
            synchronized (mLock) {
                int[] result = EpsonService.this.get_layout(paperSizeId, paperTypeId);
                return result;
            }
        }

        public int[] getQuality(int paperSizeId, int paperTypeId) throws RemoteException {
            synchronized (mLock) {
                int[] result = EpsonService.this.get_quality(paperSizeId, paperTypeId);
                return result;
            }
        }

        public int[] getPaperSource(int paperSizeId, int paperTypeId, int layout) throws RemoteException {
            synchronized (mLock) {
                int[] result = EpsonService.this.get_paper_source(paperSizeId, paperTypeId, layout);
                return result;
            }
        }

        // For a remote printer the color list comes from a bit mask held by the client library:
        // bit 1 maps to value 0 and bit 2 to value 1. For example, mask 3 gives {0, 1}, and mask 0
        // gives an empty array.
        public int[] getColor(boolean isRemotePrinter, int sourceType, int paperSizeId, int paperTypeId) throws RemoteException {
            synchronized (mLock) {
                int[] result;
                if (isRemotePrinter) {
                	ArrayList<Integer> _result = new ArrayList<Integer>();
                	int color = 0;

                	if (sourceType == 1) {
                		color = mEcClientLib.mColorModeAtRemote;
                	} else {
                		color = mEcClientLib.mColorModeAtLocal;
                	}
                	// bit 1 -> color value 0, bit 2 -> color value 1
                	if ((color & 1) != 0) {
                		_result.add(0);
                	}
                	if ((color & 2) != 0) {
                		_result.add(1);
                	}
                	int len = _result.size();
                	result = new int[_result.size()];
                	for (int i = 0 ; i < len ; i++)
                	   result[i] = _result.get(i);
                	return result;
                } else {
                	result = EpsonService.this.get_color(paperSizeId, paperTypeId);
                	return result;
                }
            }
        }

        public int getDuplex(int paperSizeId, int paperTypeId) throws RemoteException {
            synchronized (mLock) {
                int result = EpsonService.this.get_duplex(paperSizeId, paperTypeId);
                return result;
            }
        }

        public boolean isPrinting() {
            synchronized(mLockPrintingStatus){
                return bPrinting;
            }
        }

        public boolean isSearchingPrinter() {
            synchronized(mLockSearchingStatus){
                return bSearching;
            }
        }

        // Only a true argument acts. It raises the cancel flag and stops any render in progress.
        // It then sends the driver's cancel confirmation if a job is running, or cancels the
        // search if one is running. The flag stays set either way until the next job clears it.
        public int confirmCancel(boolean isCancel) {
        	EPLog.e("LAM DAI HIEP", "confirmCancel() call");
            EPLog.v("cancel ","iscancel " + isCancel);
            if (isCancel) {
                synchronized (mLockPrintingStatus) {
                    bCancelPrinting = true;
                    synchronized (mCancelLock) {
                        if (mEPImageCreator != null) {
                        	mEPImageCreator.requestStop();
                        }
                	}
                    if (bPrinting) {
                        EPLog.e("lam dai hiep", "confirm_cancel: " + isCancel);
                        confirm_cancel(isCancel);
                    } else if (isSearchingPrinter()) {
                        try {
                            cancelSearchPrinter();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return EPS_PRNERR_NOERROR;
        }

        // Passes the client's answer straight to the driver's continue confirmation and returns
        // the driver's status.
        public int confirmContinueable(boolean isCancel) {
        	EPLog.e("LAM DAI HIEP", "confirmContinueable() call: " + isCancel);
            return confirm_continue(isCancel);
        }

        // Brings the saved settings for a kind in line with what the current local printer
        // supports, then saves them. Paper size and type fall back from the saved value to the
        // default and then to the first supported entry. Layout falls back to 2. Quality, source
        // and color fall back to the first entry. Duplex is cleared when unsupported. It returns
        // -1 when no sizes or types are reported.
        public int updatePrinterSettings(String KindString) {
            EPLog.w(TAG, "call updatePrinterSettings()");
            PrintSetting ps = new PrintSetting(EpsonService.this, PrintSetting.Kind.valueOf(KindString));
            ps.loadSettings();
            int paperSize = ps.paperSizeValue;
            int paperType = ps.paperTypeValue;
            int layout = ps.layoutValue;
            int quality = ps.qualityValue;
            int paperSource = ps.paperSourceValue;
            int color = ps.colorValue;
            int duplex = ps.duplexValue;
			int index_op = 0;
			int[] arr_op;
			int[] arr_op_sub;
			int index = 0;
			int index_op_sub = 0;
            try {
	            arr_op = getPaperSize();
	            if (arr_op == null || arr_op.length == 0) {
	            	EPLog.w(TAG, "updatePrinterSettings Failed getPaperSize");
	                return -1;
	            }
	
				// When nothing matches, the loop leaves index_op equal to the array length, and
				// the checks below rely on that value.
				for (index_op = 0; index_op < arr_op.length; index_op++) {
					if (paperSize == arr_op[index_op]) {
						index = index_op;
						break;
					}
				}
	            if (index_op >= arr_op.length) {
	            	paperSize = ps.getDefaultPaperSize();
					for (index_op = 0; index_op < arr_op.length; index_op++) {
						if (paperSize == arr_op[index_op]) {
							index = index_op;
							paperSize = arr_op[index];
							EPLog.w(TAG, "updatePrinterSettings paperSize = " + paperSize);
							break;
						}
					}
	            }
	            // The last fallback: if neither the saved size nor the default is supported, the
	            // first reported size is used. For sizes {a, b} this gives index 0 and paperSize
	            // a.
	            if (index_op >= arr_op.length) {
					index = 0;
					paperSize = arr_op[index];
					EPLog.w(TAG, "updatePrinterSettings paperSize = " + paperSize);
	            }
	            // From here on, the later driver queries receive the list positions index and
	            // index_op as arguments.
	            arr_op_sub = getPaperType(index);
	            if (arr_op_sub == null || arr_op_sub.length == 0) {
	            	EPLog.w(TAG, "updatePrinterSettings Failed getPaperType");
	                return -1;
	            }
	            for (index_op_sub = 0; index_op_sub < arr_op_sub.length; index_op_sub++) {
					if (paperType == arr_op_sub[index_op_sub]) {
						// index_op is reused here to hold the matched paper type's position.
						index_op = index_op_sub;
						break;
					}
				}
	            if (index_op_sub >= arr_op_sub.length) {
	            	paperType = ps.getDefaultPaperType();
					for (index_op_sub = 0; index_op_sub < arr_op_sub.length; index_op_sub++) {
						if (paperType == arr_op_sub[index_op_sub]) {
							index_op = index_op_sub;
							paperType = arr_op_sub[index_op];
							EPLog.w(TAG, "updatePrinterSettings paperType = " + paperType);
							break;
						}
					}
	            }
	            if (index_op_sub >= arr_op_sub.length) {
					index_op = 0;
					paperType = arr_op_sub[index_op];
					EPLog.w(TAG, "updatePrinterSettings paperType = " + paperType);
	            }
	            arr_op = getLayout(index, index_op);
	            if (arr_op != null) {
					int layout_index = 0;
					for (layout_index = 0; layout_index < arr_op.length; layout_index++) {
						if (layout == arr_op[layout_index]) {
							layout = arr_op[layout_index];
							break;
						}
					}
					// A saved layout that is not in the list becomes 2, which the log text names
					// as the bordered layout.
					if (layout_index >= arr_op.length) {
							layout = 2;
							EPLog.w(TAG, "updatePrinterSettings layout = EPS_MLID_BORDERS");
					}
	            } else {
	                layout = 2;
	                EPLog.w(TAG, "updatePrinterSettings layout = EPS_MLID_BORDERS");
	            }
	            arr_op = getQuality(index, index_op);
	            if (arr_op != null) {
					int quality_index = 0;
					for (quality_index = 0; quality_index < arr_op.length; quality_index++) {
						if (quality == arr_op[quality_index]) {
							quality = arr_op[quality_index];
							break;
						}
					}
					// With an empty quality list the fallback is 2, otherwise the first listed
					// quality.
					if (quality_index >= arr_op.length) {
						if (arr_op.length > 0)
							
							quality = arr_op[0];
						else
							quality = 2;
						EPLog.w(TAG, "updatePrinterSettings quality = " + quality);
					}
	            } else {
	                quality = 2;
	                EPLog.w(TAG, "updatePrinterSettings quality = " + quality);
	            }
	            // The paper-source query passes layout 0, not the layout chosen just above.
	            arr_op = getPaperSource(index, index_op, 0);
	            if (arr_op != null) {
					int source_index = 0;
					for (source_index = 0; source_index < arr_op.length; source_index++) {
						if (paperSource == arr_op[source_index]) {
							paperSource = arr_op[source_index];
							break;
						}
					}
					if (source_index >= arr_op.length) {
						if (arr_op.length > 0)
							paperSource = arr_op[0];
						else
							paperSource = 0;
	                    EPLog.w(TAG, "updatePrinterSettings paperSource = "
	                            + paperSource);
	                }
	            } else {
	                paperSource = 0;
	                EPLog.w(TAG, "updatePrinterSettings paperSource = "
	                        + "EPS_MPID_NOT_SPEC");
	            }
	            // Duplex is forced off only when the driver reports 0 for this size and type.
	            if (getDuplex(index, index_op) == 0 && duplex != 0) {
	                duplex = 0;
	                EPLog.w(TAG, "updatePrinterSettings duplex = " + "EPS_DUPLEX_NONE");
	            }
	            // Passing false forces the local branch of getColor, so the remote bit mask is not
	            // used here.
	            arr_op = getColor(false, 0, index, index_op);
	            if (arr_op != null) {
	            	int color_index = 0;
					for (color_index = 0; color_index < arr_op.length; color_index++) {
						if (color == arr_op[color_index]) {
							color = arr_op[color_index];
							break;
						}
					}
					if (color_index >= arr_op.length) {
						if (arr_op.length > 0)
							color = arr_op[0];
						else
							color = 0;
						EPLog.w(TAG, "updatePrinterSettings color = " + color);
					}
	            } else {
	                color = 0;
	                EPLog.w(TAG, "updatePrinterSettings color = " + color);
	            }
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
            
			ps.paperSizeValue = paperSize;
			ps.paperTypeValue = paperType;
			ps.layoutValue = layout;
			ps.qualityValue = quality;
			ps.paperSourceValue = paperSource;
			ps.duplexValue = duplex;
			ps.colorValue = color;

			ps.saveSettings();
            return EPS_PRNERR_NOERROR;
        }

        /* ---------------Epson Connect API------------------ */
        public int EpsonConnectUpdatePrinterSettings(int sourceType) {
            PrintSetting ps_default ;
            if(sourceType == 2) {
                ps_default = new PrintSetting(EpsonService.this, PrintSetting.Kind.photo);
            } else {
                ps_default = new PrintSetting(EpsonService.this, PrintSetting.Kind.document);
            }
            ps_default.loadSettings();
            int paperSizeValue_default = ps_default.paperSizeValue;
            int paperTypeValue_default = ps_default.paperTypeValue;
            int layoutValue_default = ps_default.layoutValue;
            int qualityValue_default = ps_default.qualityValue;
            int paperSourceValue_default = ps_default.paperSourceValue;
            int duplexValue_default = ps_default.duplexValue;
            int paperSize_index = 0;
            int paperType_index = 0;
            try {
                // isFound is true while no match has been found yet; a match sets it to false.
                boolean isFound = true;
                int retStatus = getSupportedMedia(true,sourceType,null,null);

                EpsSupportedMedia epsSupportedMedia = mEcClientLib.mMediaAtLocal;;
                if (sourceType == 1) {
                	epsSupportedMedia = mEcClientLib.mMediaAtRemote;
                }


                if (retStatus != 0) {
                	// remove supported media file
                	File path = new File(CommonDefine.SUPPORTED_MEDIA);
        			path.delete();
        			path = new File(CommonDefine.SAVE_SUPPORTED_MEDIA);
        			path.delete();

        			ps_default.paperSizeValue = ps_default.getDefaultPaperSize();
        			ps_default.paperTypeValue = ps_default.getDefaultPaperType();
        			ps_default.layoutValue = 2;
        			ps_default.qualityValue = 2;
        			ps_default.paperSourceValue = 2;
        			ps_default.duplexValue = 0;
        			ps_default.saveSettings();
        			return -1;
                }

                for (int i = 0; i < epsSupportedMedia.mSizeList.length; i++) {
                    if (paperSizeValue_default == epsSupportedMedia.mSizeList[i].mMediaSizeID) {
                        isFound = false;
                        paperSize_index = i;
                        break;
                    }
                }

                if (isFound) {
                    paperSize_index = 0;
                    int paper_size_id = ps_default.getDefaultPaperSize();
                    for (int i = 0; i < epsSupportedMedia.mSizeList.length; i++) {
                        if (paper_size_id == epsSupportedMedia.mSizeList[i].mMediaSizeID) {
                            paperSize_index = i;
                            isFound = false;
                            EPLog.w(TAG, "EpsonConnectUpdatePrinterSettings paperSize_index = " + paperSize_index);
                            break;
                        }
                    }
                }
                isFound = true;
                // This expects at least one size and one type. When neither the saved value nor
                // the default matches, index 0 is used.
                for (int i = 0; i < epsSupportedMedia.mSizeList[paperSize_index].mTypeList.length; i++) {
                    if (paperTypeValue_default == epsSupportedMedia.mSizeList[paperSize_index].mTypeList[i].mMediaTypeId) {
                        isFound = false;
                        paperType_index = i;
                        break;
                    }
                }
                if (isFound) {
                    paperType_index = 0;
                    int paper_type_id = ps_default.getDefaultPaperType();
                    for (int i = 0; i < epsSupportedMedia.mSizeList[paperSize_index].mTypeList.length; i++) {
                        if (paper_type_id == epsSupportedMedia.mSizeList[paperSize_index].mTypeList[i].mMediaTypeId) {
                            paperType_index = i;
                            isFound = false;
                            EPLog.w(TAG, "EpsonConnectUpdatePrinterSettings paperType_index = " + paperType_index);
                            break;
                        }
                    }
                }

                paperSizeValue_default = epsSupportedMedia.mSizeList[paperSize_index].mMediaSizeID;
                paperTypeValue_default = epsSupportedMedia.mSizeList[paperSize_index].mTypeList[paperType_index].mMediaTypeId;

                    EpsMediaType epsMediaType = epsSupportedMedia.mSizeList[paperSize_index].mTypeList[paperType_index];

                    // If every bit of the saved layout is in the mask, it is kept; a saved 0
                    // always passes and becomes 2. Otherwise the lowest supported of 1, 2, 4 and 8
                    // is taken. For example, a mask of 2 with a saved value of 1 gives 2.
                    int checkedLayout = 2;
                    if ((epsMediaType.mLayout & layoutValue_default) == layoutValue_default) {
                    	checkedLayout =  layoutValue_default == 0 ? 2: layoutValue_default;
                    } else if ((epsMediaType.mLayout & 1) == 1) {
                    	checkedLayout =  1;
                    } else if ((epsMediaType.mLayout & 2) == 2) {
                    	checkedLayout =  2;
                    } else if ((epsMediaType.mLayout & 4) == 4) {
                    	checkedLayout =  4;
                    } else if ((epsMediaType.mLayout & 8) == 8) {
                    	checkedLayout =  8;
                    }
                    layoutValue_default = checkedLayout;

                	// Quality uses the same rule as layout, with 1, 2 and 4 as the candidates and
                	// 2 as the default.
                	int checkQuality = 2;
                	if ((epsMediaType.mQuality & qualityValue_default) == qualityValue_default) {
                		checkQuality = 	qualityValue_default == 0 ? 2 : qualityValue_default;
                	} else if ((epsMediaType.mQuality & 1) == 1) {
                    	checkQuality =  1;
                    } else if ((epsMediaType.mQuality & 2) == 2) {
                    	checkQuality =  2;
                    } else if ((epsMediaType.mQuality & 4) == 4) {
                    	checkQuality =  4;
                    }
                	qualityValue_default = checkQuality;

                	// A saved source whose bits are all supported is kept, including 0. Otherwise
                	// the candidates are tried in the order 1, 2, 4, 8, 16, 128, 32768, 32, 64.
                	// For example, a mask of 128|32 gives 128.
                	int checkMedia = 2;
                	if ((epsMediaType.mPaperSource & paperSourceValue_default) == paperSourceValue_default) {
                		checkMedia = paperSourceValue_default;
                	} else if ((epsMediaType.mPaperSource & 1) == 1) {
                    	checkMedia = 1;
                    } else if ((epsMediaType.mPaperSource & 2) == 2) {
                    	checkMedia = 2;
                    } else if ((epsMediaType.mPaperSource & 4) == 4) {
                    	checkMedia = 4;
                    } else if ((epsMediaType.mPaperSource & 8) == 8) {
                    	checkMedia =  8;
                    } else if ((epsMediaType.mPaperSource & 16) == 16) {
                    	checkMedia =  16;
                    } else if ((epsMediaType.mPaperSource & 128) == 128) {
                    	checkMedia = 128;
                    } else if ((epsMediaType.mPaperSource & 32768) == 32768) {
                    	checkMedia = 32768;
                    } else if ((epsMediaType.mPaperSource & 32) == 32) {
                    	checkMedia = 32;
                    } else if ((epsMediaType.mPaperSource & 64) == 64) {
                    	checkMedia = 64;
                    }
                	paperSourceValue_default = checkMedia;

                // A saved duplex of 0 always passes the mask test, so it stays off.
                int checkDuplex = 0;
                if ((epsMediaType.mDuplex & duplexValue_default) == duplexValue_default) {
                	checkDuplex = duplexValue_default;
                } else if ((epsMediaType.mDuplex & 1) == 1) {
                	checkDuplex = 1;
                } else if ((epsMediaType.mDuplex & 2) == 2) {
                	checkDuplex = 2;
                }
            	duplexValue_default = checkDuplex;
            } catch (RemoteException e) {
                e.printStackTrace();
                return -1;
            }
            ps_default.paperSizeValue = paperSizeValue_default;
        	ps_default.paperTypeValue = paperTypeValue_default;
        	ps_default.layoutValue = layoutValue_default;
        	ps_default.qualityValue = qualityValue_default;
        	ps_default.paperSourceValue = paperSourceValue_default;
        	ps_default.duplexValue = duplexValue_default;

            ps_default.saveSettings();
            return EPS_PRNERR_NOERROR;
        }

        // Fills the shared attributes and maps color value 1 to mode 2, and any other value to
        // mode 1. It then makes sure of a login and creates the job. The file size and preview
        // sizes are sent only for source type 1, and a missing file reads as size 0. If CreateJob
        // throws a NullPointerException, the method returns the login result.
        public int EpsonConnectCreateJob(int sourceType, String filename, int paperSize,
                int paperType, int layout, int qualityValue, int paperSource, int colorValue,
                int brightnessValue, int contrastValue, int saturationValue, int feedDirection,
                int duplexValue, int previewWidth, int previewHeight) {
            EPLog.d("EpsonService", "EpsonConnectCreateJob() called.");
            mEcClientLib.resetCancel();
            epsJobattrib.mMediaSizeIdx = paperSize;
            epsJobattrib.mMediaTypeIdx = paperType;
            epsJobattrib.mPrintLayout = layout;
            epsJobattrib.mPrintQuality = qualityValue;
            epsJobattrib.mPaperSource = paperSource;
            if (colorValue == 1) {
                epsJobattrib.mColorMode = 2;
            } else {
                epsJobattrib.mColorMode = 1;
            }
            epsJobattrib.mBrightness = brightnessValue;
            epsJobattrib.mContrast = contrastValue;
            epsJobattrib.mSaturation = saturationValue;
            epsJobattrib.mPrintDirection = feedDirection;
            epsJobattrib.mDuplex = duplexValue;

            int ret =  ensureLogin(false);
            if (ret == 0) {
            	int fileSize = 0;
            	int jobPreviewWidth = 0;
            	int jobPreviewHeight = 0;
            	if (sourceType == 1) {
            		File f = new File(filename);
            		fileSize = (int) f.length();
            		jobPreviewWidth = previewWidth;
            		jobPreviewHeight = previewHeight;
            	}

            	String jobName;
            	try {
            		jobName = EcClientLibUtil.getCreateJobFileName(sourceType, filename);
            		// When no name can be derived from the source, the job gets a fixed name: the
            		// photo name for source type 2, the general name otherwise.
            		if (jobName == null) {
            			if (sourceType == 2) {
            				jobName = "iPrint Photo";
            			} else {
            				jobName = "iPrint";
            			}
            		}
            	} catch (Exception ex) {
            		ex.printStackTrace();
            		return -1;
            	}

                try {
					ret = mEcClientLib.CreateJob(sourceType, jobName,
							fileSize, epsJobattrib, jobPreviewWidth, jobPreviewHeight);
					mRemotePrintMaxFileSize = mEcClientLib.mEccJobInfo.mMaxFileSize;
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }

            return ret;
        }

        // Sends the shared attributes, which hold the copy count by the time the workers call
        // this. It does not check the login itself; in the workers, CreateJob has already logged
        // in.
        public int EpsonConnectChangePrintSetting() {
            EPLog.d("EpsonService", "EpsonConnectChangePrintSetting() called.");
            return mEcClientLib.ChangePrintSetting(epsJobattrib, EcClientLibUtil.quoteForJsonString(mailAddress),EcClientLibUtil.quoteForJsonString(accessKey), false);
        }

        // The size is read from the file just before uploading. The login is cached, so a new
        // login happens only if no earlier call succeeded.
        public int EpsonConnectUploadFile(String name, int index) {
            EPLog.d("EpsonService", "EpsonConnectUploadFile() called. - " + name);
            int ret =  ensureLogin(false);
            if (ret == 0) {
		        File f = new File(name);
		        long size = f.length();
		        ret = mEcClientLib.UploadFile(name, (int)size, index);
            }
            return ret;
        }

        public int EpsonConnectStartPrint(int startPage, int endPage) {
            EPLog.d("EpsonService", "EpsonConnectStartPrint() called.");
            return mEcClientLib.StartPrint(startPage, endPage);
        }

        // Closes the job on the server and then resets the client's cancel state, so the next job
        // starts with it cleared.
        public int EpsonConnectEndJob() {
            EPLog.d("EpsonService", "EpsonConnectEndJob() called.");
            int ret = mEcClientLib.EndJob();
            mEcClientLib.resetCancel();
            return ret;
        }

        // Returns 0 for every extension.
        public int EpsonConnectCheckSupportedFileType(String extension) {
            int ret = 0;
            EPLog.d("EpsonService", "EpsonConnectCheckSupportedFileType() called.");
            return ret;
        }

        // status must have at least two elements. They start as 1 and 0 and are overwritten with
        // the render status and completed page count only when the query succeeds.
        public int EpsonConnectGetRenderingStatus(int[] status) {
            synchronized (mConnect) {
                status[0] = 1;
                status[1] = 0;
                int ret = mEcClientLib.GetRenderingStatus();
                if(ret == 0) {
                    status[0] = mEcClientLib.mRenderStatus;
                    status[1] = mEcClientLib.mCompletePage;
                }
                return ret;
            }
        }

        public int EpsonConnectGetPreview(int index, String filename) {
            synchronized (mConnect) {
                EPLog.d("EpsonService", "EpsonConnectGetPreview() called.");
                int ret = 0;
                ret = mEcClientLib.DownloadPreview(index, filename);
                return ret;
            }
        }

        // Without a mail address, it logs in with the stored credentials. With one, it clears the
        // cached login flag and logs in with the given credentials without setting the flag again,
        // so the next ensureLogin logs in with the stored ones. On success it writes the media
        // list to a binary file.
        public int EpsonConnectGetSupportedMedia(int sourceType, String mailAddress, String accessKey){
        	String filename_supported_media = CommonDefine.SUPPORTED_MEDIA;

        	int ret;
        	if (mailAddress == null || mailAddress.length() <= 0) {
				ret = ensureLogin(false);
				if (ret != 0) {
					return ret;
				}
        	} else {
        		mEpsonConnectlogin = false;
        		// Login
                String enc_mail_address = EcClientLibUtil.quoteForJsonString(mailAddress);
                String enc_access_key = EcClientLibUtil.quoteForJsonString(accessKey);
                String clientId = EpsonService.this.clientId;
                ret = mEcClientLib.Login(enc_mail_address, enc_access_key, clientId);
                if(ret != 0) {
                    return ret;
                }
        	}

        	// GetCapability
            ret = mEcClientLib.GetCapability();
            if(ret == 0) {
            	EpsSupportedMedia supported_media = mEcClientLib.mMediaAtLocal;;
                if (sourceType == 1) {
                	supported_media = mEcClientLib.mMediaAtRemote;
                }

                try {
                    File f = new File(filename_supported_media);
                    DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
                    byte [] w_buff = new byte[32];

                    ByteBuffer bb = ByteBuffer.wrap(w_buff);
                    bb.order(ByteOrder.LITTLE_ENDIAN);

                    int i, j;

                    ((Buffer) bb).clear();

                    int size_array_length = supported_media.mSizeList.length;

                    bb.putInt(supported_media.mJpegSizeLimit);
                    bb.putInt(size_array_length);

                    dos.write(w_buff, 0, bb.position());

                    ((Buffer) bb).clear();

                    for (i = 0; i < size_array_length; i++) {
                        EpsMediaSize eps_media_size = supported_media.mSizeList[i];
                        bb.putInt(eps_media_size.mMediaSizeID);

                        int type_list_len = eps_media_size.mTypeList.length;
                        bb.putInt(type_list_len);

                        dos.write(w_buff, 0, bb.position());
                        ((Buffer) bb).clear();

                        for (j = 0; j < type_list_len; j++) {
                            EpsMediaType media_type = eps_media_size.mTypeList[j];

                            bb.putInt(media_type.mMediaTypeId);
                            bb.putInt(media_type.mLayout);
                            bb.putInt(media_type.mQuality);
                            bb.putInt(media_type.mPaperSource);
                            bb.putInt(media_type.mDuplex);

                            dos.write(w_buff, 0, bb.position());
                            ((Buffer) bb).clear();
                        }
                    }

                    bb.putInt(supported_media.mResolution);
                    bb.putInt(1);

                    dos.write(w_buff, 0, bb.position());
                    ((Buffer) bb).clear();

                    dos.close();
                    EPLog.i(TAG, "finishu output SUPPORTED_MEDIA for EC. " + 
                      "filename = " + filename_supported_media + " sourceType = " + sourceType + " filesize = " + f.length());

                    // Keep a copy of the supported media file
                    File des = new File(CommonDefine.SAVE_SUPPORTED_MEDIA);
                    // A second copy of the file is kept. EpsonConnectUpdatePrinterSettings deletes
                    // both copies when a later fetch fails.
                    epson.common.Utils.copyFile(f, des);

                } catch (IOException e) {
                    EPLog.e(TAG, "get_epsonconnect_supported_media(): IOExceptin.");
                    e.printStackTrace();
                    return -1;
                }
            }
            return ret;
        }

		// Reloads the stored credentials, then logs in only if no login is cached or afterLogout
		// is true. A failed login returns the library's code and leaves the flag false, so the
		// next call tries again.
		public int ensureLogin(boolean afterLogout) {
			updateLoginInfo();
			if (afterLogout) {
				mEpsonConnectlogin = false;
			}
			if (mEpsonConnectlogin == false) {
				// Login
				String enc_mail_address = EcClientLibUtil
						.quoteForJsonString(mailAddress);
				String enc_access_key = EcClientLibUtil
						.quoteForJsonString(accessKey);
				String clientId = EpsonService.this.clientId;
				int ret = mEcClientLib.Login(enc_mail_address, enc_access_key,
						clientId);
				if (ret != 0) {
					return ret;
				}
				mEpsonConnectlogin = true;
			}
			return 0;
		}
		// Holds the limit from the most recent CreateJob, and 0 before any job has been created.
		public int EpsonConnectGetRemotePrintMaxFileSize() {
			return mRemotePrintMaxFileSize;
		}

		public void EpsonConnectCancel() {
			mEcClientLib.cancel();
		}
    };

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * Initializes the driver if needed and loads the login data. Exceptions are only logged, and
     * the binder is returned either way.
     */
    public IBinder onBind(Intent intent) {
    	EPLog.d(TAG, "onBind() call");
        try {
            if(!isInitDriver){
                init_driver();
                isInitDriver = true;
            }
			updateLoginInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBinder;
    }

    /**
     * Releases the driver and initializes it again, then refreshes the login fields, just as
     * updateLoginInfo does.
     */
    public void onRebind(Intent intent) {
    	EPLog.d(TAG, "onRebind() call");
    	release_driver();
		isInitDriver = false;
		init_driver();
		isInitDriver = true;
		
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		clientId = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("PRINTER_CLIENT_ID", null);
		MyPrinter printerInfo = MyPrinter.getCurPrinter(this);
		mailAddress = printerInfo.getEmailAddress();
		accessKey = printerInfo.getRemotePrinterAccessKey(this);
        super.onRebind(intent);
    }

    /**
     * Releasing the driver here means the next bind or search must initialize it again before any
     * native query.
     */
    public boolean onUnbind(Intent intent) {
    	EPLog.d(TAG, "onUnbind() call");
        release_driver();
        isInitDriver = false;
        return super.onUnbind(intent);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * These static notifiers do the same as the eps* instance methods, so code without a service
     * instance, such as PrintAndLayoutThread, can reach clients. They also take mLock, so their
     * broadcasts never overlap with others.
     */
    public static void onNotifyDataChange(String printer_name, String printer_ip_addr, String printer_id , String printer_serial_no) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onFindPrinterResult(printer_name, printer_ip_addr, printer_id, printer_serial_no);
                } catch (RemoteException e) {
                    EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    public static void onNotifyPage(int percent) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyPage(percent);
                } catch (RemoteException e) {
                	EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    public static void onNotifyContinueable(int errorCode) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyContinueable(errorCode);
                } catch (RemoteException e) {
                	EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }
    
    public void epsNotifyContinueable(int errorCode) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyContinueable(errorCode);
                } catch (RemoteException e) {
                	EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }
    
    public static void onNotifyEndJob(int status) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyEndJob(status);
                } catch (RemoteException e) {
                	EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    public static void onNotifyError(int status, int errstatus, boolean isContinueable) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyError(status, errstatus, isContinueable);
                } catch (RemoteException e) {
                	EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    public void epsNotifyError(int status, int errstatus, boolean isContinueable) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyError(status, errstatus, isContinueable);
                } catch (RemoteException e) {
                	EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }
    
    /**
     * The Class SearchingThread.
     */
    class SearchingThread extends Thread {
        private volatile boolean mExecuting_search_printer = false;

        @Override
        public void run() {
            int opt_timeout;

            boolean bCancel = false;
            while(true){
                // interrupted() clears the flag. An interrupt during sleep sets bCancel but the
                // loop goes on: if a job is still printing it keeps waiting, and once printing
                // stops it breaks with bCancel true, so no search runs.
                if(!interrupted()){
                    synchronized (mLockPrintingStatus) {
                        if(!bPrinting){
                            break;
                        }
                    }
                }else{
                    EPLog.e(TAG,"user cancel searching printer");
                    bCancel = true;
                    break;
                }

                try {
                    sleep(1000);
                    EPLog.e(TAG,"sleep some second to waiting printing thread");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    bCancel = true;
                }
            }
            if (bCancel) {
                EPLog.e(TAG, "bCancel = true");
                mSearchCount--;
            } else {
                synchronized(mLock){
                    synchronized (mLockSearchingStatus) {
                        bSearching = true;
                        mExecuting_search_printer = true;
                    }
                    EPLog.e(TAG,"begin search printer");
                    // A search with a target gets 15 seconds, otherwise 30. The target is ip for
                    // probe method 2 and id for any other method.
                    switch(probeMethod) {
                    case 2:
                        if (ip != null)
                            opt_timeout = 15;
                        else
                            opt_timeout = 30;
                        break;
                    default:
                        if (id != null)
                            opt_timeout = 15;
                        else
                            opt_timeout = 30;
                        break;
                    }
                    
                    int ret = search_printer(id, ip, probeMethod, opt_timeout);
                    if (ret == EPS_PRNERR_NOERROR && id != null && id.length() > 0) {
                    	EpsonService.this.bSetPrinter = true;
                    }
                    // The flags are cleared under the search lock before the count is decremented,
                    // so isSearchingPrinter() reads false as soon as the native call returns.
                    synchronized (mLockSearchingStatus) {
                        bSearching = false;
                        bNotifyPrinter = false;
                        mExecuting_search_printer = false;
                    }
                    mSearchCount--;
                    EPLog.e("Epson", "search printer finish");
                }
            }
        }

        /**
         * The native cancel is sent only while search_printer is actually running; during the
         * wait-for-printing phase the interrupt alone ends the loop. bSearching is cleared right
         * away, even before the thread finishes.
         */
        public void interrupt () {
            if (mExecuting_search_printer) {
                cancel_search_printer();
            }
            super.interrupt();
            synchronized (mLockSearchingStatus) {
                bSearching = false;
            }
        }
    }

    /**
     * Prints a list of ImageAndLayout items. Each item is rendered to a numbered BMP and sent
     * through the native page sequence, once per copy. Size, layout, color and copies are captured
     * by callStartJob, which must run before any rendering. Brightness, contrast, saturation and
     * duplex are sent as 0.
     */
    static class PrintAndLayoutThread extends Thread {
    	private final EpsonService mEpsonService;
    	private final List<ImageAndLayout> mImageAndLayoutList;
    	private int mPaperSizeId;
    	private int mLayout;
    	private int mColorValue;
    	private int mCopies;
    	private int mDuplex;

    	public PrintAndLayoutThread(EpsonService epsonService, List<ImageAndLayout> imageAndLayoutList) {
    		mEpsonService = epsonService;
    		mImageAndLayoutList = imageAndLayoutList;
    	}

    	@Override
		public void run() {
			synchronized (mPrinting) {
    			mEpsonService.bPrinting = true;
    			bCancelPrinting = false;
    			int retStatus = EPS_PRNERR_NOERROR;
    			int sheetIndex = 0;
    			try {
    				retStatus = callStartJob();
    				// A return inside the try block still runs the finally block, so end_job and
    				// the end-of-job callback happen on every exit.
    				if (retStatus != EPS_PRNERR_NOERROR || bCancelPrinting) {
    					return;
    				}
    				int[] printableAreaSize = mEpsonService.get_printable_area();
    				new Utils().createTempFolder(CommonDefine.PRINT_FOLDER);
    				for (int copyIndex = 0; copyIndex < mCopies; copyIndex++) {
    					sheetIndex = 0;
    					for (ImageAndLayout imageAndLayout : mImageAndLayoutList) {
    						// Names are 1-based and two digits wide: sheet 0 is "_01.bmp" and
    						// sheet 11 is "_12.bmp". The same names are rendered again for each
    						// copy.
    						String prtFileName = getPrintFileName(sheetIndex);
    						// A render failure reports -5201 to clients as an error with status
    						// -1, and then ends the job through the finally block.
    						if (!createPrintImage(imageAndLayout, prtFileName, printableAreaSize)) {
    							retStatus = -5201;
    							mEpsonService.epsNotifyError(-1, retStatus, false);
    							return;
    						}
    						if (bCancelPrinting)
    							return;
    						retStatus = mEpsonService.init_image(prtFileName);
    						if (retStatus != EPS_PRNERR_NOERROR)
    							return;
    						if (bCancelPrinting)
    							return;
    						retStatus = mEpsonService.start_page();
    						if (retStatus != EPS_PRNERR_NOERROR)
    							return;
    						if (bCancelPrinting)
    							return;
    						retStatus = mEpsonService.print_page();
    						if (retStatus != EPS_PRNERR_NOERROR)
    							return;
    						if (bCancelPrinting)
    							return;
    						retStatus = mEpsonService.end_page(false);
    						if (retStatus != EPS_PRNERR_NOERROR)
    							return;
    						if (bCancelPrinting)
    							return;
    						mEpsonService.release_image();
    						if (bCancelPrinting)
    							return;
    					}
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				mEpsonService.end_job();

    				// As in the main local loop, a status of 40 or a cancel is reported to clients
    				// as success.
    				if (retStatus == 40 || bCancelPrinting) {
    					retStatus = EPS_PRNERR_NOERROR;
    				}
    				if (WiFiDirectManager.isSimpleAP(mEpsonService.getApplicationContext())) {
    					waitSimpleAp();
    				}
    				mEpsonService.bPrinting = false;
    				bCancelPrinting = false;
    				EpsonService.onNotifyEndJob(retStatus);
    			}
			}
		}

		/**
		 * Loads the camera document settings and stores size, layout, color and copies in fields
		 * that the later rendering steps read. Because the copy loop reads mCopies, no page is
		 * printed unless this runs first.
		 */
		private int callStartJob() {
			CameraPrintSetting printsettings = new CameraPrintSetting(mEpsonService, CameraPrintSetting.Kind.document);
			printsettings.loadSettings();
			int paperSize = mPaperSizeId = printsettings.paperSizeValue;
			int paperType = printsettings.paperTypeValue;
			int layout = mLayout = printsettings.layoutValue;
			int quality = printsettings.qualityValue;
			int paperSource = printsettings.paperSourceValue;
			int color = mColorValue = printsettings.colorValue;
			int copies = mCopies = printsettings.copiesValue;
			int brightness = 0;
			int contrast = 0;
			int saturation = 0;
			mDuplex = 0;
			int feed_direction = printsettings.feedDirectionValue;

			int retStatus = mEpsonService.start_job(paperSize, paperType, layout, quality,
					paperSource, color, brightness, contrast, saturation, feed_direction, 0);
			return retStatus;
		}

		/**
		 * Returns 1 only when get_lang() is 4 and the size is not A3, B4 or Legal; otherwise it
		 * returns 0. The value is passed on to createPrintData unchanged.
		 */
		private int getPrintRotation() {
	        int rotate = 0;
	        if (mEpsonService.get_lang() == 4 && !(mPaperSizeId == EPS_MSID_A3 || mPaperSizeId ==  EPS_MSID_B4 || mPaperSizeId == EPS_MSID_LEGAL)) {
	        	rotate = 1;
	        }
	        return rotate;
		}

		private boolean createPrintImage(ImageAndLayout imageAndLayout, String fileName, int[] printableAreaSize) {
	        int printRatation = getPrintRotation();
			// Color value 1 is passed to createPrintData as true, and any other value as false.
			boolean res = imageAndLayout.createPrintData(fileName, mColorValue == 1, printableAreaSize, printRatation);
			return res;
		}

		private String getPrintFileName(int sheetIndex) {
			String prtFileName = String.format(Locale.US, "%s/_%02d.bmp", CommonDefine.PRINT_FOLDER, sheetIndex +1);
			return prtFileName;
		}

		/**
		 * Does the same wait as the main local loop, but the count is tested in the loop condition
		 * and nothing is logged. It gives 5 s plus at most 30 one-second polls.
		 */
		private void waitSimpleAp() {
			try {
				int count = 0;
				Thread.sleep(5*1000);
				int status[];
				do {
					status = mEpsonService.get_printer_status();
					Thread.sleep(1000);
				} while (++count < DISABLE_SIMPLE_AP_TIMEOUT && status[0] != 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
}
