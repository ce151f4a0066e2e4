/*
 * Lets the user add a printer by IP address or edit a saved one, and probes that address before
 * storing it. onCreate picks the mode from the optional PRINTER_KEY extra and shows the name area
 * only when editing; onSaveButton and the background task later test that visibility to tell
 * adding from editing. onSaveButton validates the input, then runs an AsyncTask that starts the
 * driver through the shared MaintainPrinter and probes the address, while mHandler copies the
 * reported names, IDs and serial number into printerInfo. On success the entry is saved under the
 * reported printer ID and returned to the caller; on failure an error box is shown and the screen
 * stays open.
 */
package epson.print.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

import epson.common.Utils;
import epson.maintain.MaintainPrinter;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.Util.EPLog;
import epson.print.Util.FitSizeTextView;
import epson.print.widgets.MediaInfo;

public class ActivityIpPrinterSetting extends Activity {

    private static final String TAG = "ActivityIpPrinterSetting";

    public static final int PRINTER = 0;
    public static final int SCANNER = 1;

    /**
     * Message code that mHandler treats as printer details reported during the probe; ADD_SCANNER
     * below is the code for the scanner ID.
     */
    private final int ADD_PRINTER = 3;

    /**
     * Bundle keys read from the messages mHandler receives.
     */
    private final static String PRINTER_NAME = "name";
    private final static String PRINTER_ID = "id";
    private final static String PRINTER_SERIAL_NO = "serial_no";

    private final int ADD_SCANNER = 8;

    private final static String IPADDRESS_EXP = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";

    /**
     * Static, so one MaintainPrinter and its driver wrapper are shared by every instance of this
     * screen; the save task attaches mHandler to it before probing.
     */
    static MaintainPrinter mPrinter = new MaintainPrinter();

    TextView printerIpAdress;

    TextView printerName;

    Button saveButton;

    Button clearPrinterIpAdressButton;

    Button clearPrinterNameButton;

    ViewGroup printerNameArea;

    /**
     * Entry being edited, or in add mode the entry created in doInBackground; mHandler fills it
     * during the probe and onPostExecute stores it.
     */
    EPPrinterInfo printerInfo;

    EPPrinterManager manager;

    /**
     * Storage key of the entry being edited, null or empty in add mode. After a successful save
     * the entry under this key is deleted, because the new copy is stored under the printer ID
     * that the probe reports, which may differ.
     */
    String oldItemKey = null;

    FitSizeTextView titleText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ipprinter_setting_layout);

        titleText = (FitSizeTextView) findViewById(com.epson.iprint.wifidirect.R.id.title);

        printerNameArea = (ViewGroup) findViewById(R.id.printerNameArea);

        printerName = (TextView) findViewById(R.id.printer_name_edit);

        printerIpAdress = (TextView) findViewById(R.id.printer_ip_address_edit);

        clearPrinterNameButton = (Button) findViewById(R.id.clear_printer_name_btn);

        clearPrinterIpAdressButton = (Button) findViewById(R.id.clear_printer_ip_address_btn);

        saveButton = (Button) findViewById(R.id.save_button);

        manager = new EPPrinterManager(this);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                oldItemKey = bundle.getString("PRINTER_KEY");
                // Only a non-empty key loads a saved entry; if loading returns null the screen
                // falls back to add mode.
                if ((oldItemKey != null) && (oldItemKey.length() > 0)) {
                    printerInfo = manager.loadIpPrinterInfo(oldItemKey);
                }
            }
        }

        // Hiding the name area marks add mode: the name check in onSaveButton and the background
        // task both test this visibility.
        if (printerInfo == null) {
            printerNameArea.setVisibility(View.GONE);
            titleText.setText(R.string.str_ipprinter_add);
        } else {
            printerName.setText(printerInfo.userDefName);
            printerIpAdress.setText(printerInfo.printerIP);

            titleText.setText(R.string.str_ipprinter_edit);
        }

        clearPrinterNameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                printerName.setText("");
            }
        });

        clearPrinterIpAdressButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                printerIpAdress.setText("");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSaveButton();
            }
        });
    }


    public void onSaveButton() {
        final String ipAdress = printerIpAdress.getText().toString();

        //printerName
        if ((printerNameArea.getVisibility() != View.GONE) && (printerName.length() <= 0)) {
            // Reached only in edit mode with an empty name; the dialog just closes and nothing is
            // saved.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(getString(R.string.epsonconnect_str_printer_name_error_empty))
                    .setNegativeButton(getString(R.string.str_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
            dialog.show();

            return;
        }

        //Check IPAdress Not Empty
        if (ipAdress.length() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(getString(R.string.str_ipprinter_ip_null))
                    .setNegativeButton(getString(R.string.str_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
            dialog.show();

            return;
        }
        //Check IPAdress Format
        if (!ipAdress.matches(IPADDRESS_EXP)) {
            // The text is not trimmed, so a leading or trailing space makes the address fail this
            // format check.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(getString(R.string.str_ipprinter_ip_fomaterror))
                    .setNegativeButton(getString(R.string.str_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
            dialog.show();

            return;
        }
        // Returns the driver status code, 0 meaning success; bAddNewPrinter is set in the
        // background so onPostExecute knows to run the duplicate check.
        AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {

            WorkingDialog progress;

            boolean bAddNewPrinter = false;

            @Override
            protected void onPreExecute() {
                progress = new WorkingDialog(ActivityIpPrinterSetting.this);
                progress.show();
                // The handler must be attached before the probe starts so the printer and scanner
                // details it reports reach printerInfo.
                mPrinter.getMEscpLib().setHanlder(mHandler);
            }

            @Override
            protected Integer doInBackground(String... params) {

                Integer ret = 0;

                int type = 15;

                //Hidden name area means a new printer is being added
                String ipAdress = params[0];
                // In add mode a fresh entry starts with no printer or scanner ID; only the probe's
                // messages fill them in.
                if (printerNameArea.getVisibility() == View.GONE) {
                    printerInfo = new EPPrinterInfo();
                    // IP printer location
                    printerInfo.printerLocation = 3;
                    printerInfo.printerID = null;
                    printerInfo.scannerID = null;
                    bAddNewPrinter = true;
                } else {
                    printerInfo.printerIP = ipAdress;
                }

                printerInfo.printerIP = ipAdress;

                //Init
                int initType = 192;
                ret = mPrinter.doInitDriver(initType);
                // Records that the driver was already running, so this task releases only a driver
                // it started itself.
                boolean gotInited = false;

                switch (ret) {
                    // Falls through into case 0, so a driver that is already running is probed
                    // exactly like a freshly started one.
                    case -1050: // driver already initialized
                        gotInited = true;
                    case 0: // success

                        // The search flag is on only while the probe of the typed address runs;
                        // the probe's result replaces the init result in ret.
                        mPrinter.getMEscpLib().setSearchStt(true);
                        ret = mPrinter.doProbePrinter(type, printerInfo.printerID, ipAdress, 3);
                        mPrinter.getMEscpLib().setSearchStt(false);

                        if (!gotInited) {
                            mPrinter.doReleaseDriver();
                        }

                        // 0 and -1050 pass unchanged, and -1306 is logged and turned into 0 so the
                        // printer can still be saved; any other probe code, like any failing init
                        // code above, is returned as an error.
                        switch (ret) {
                            case 0:
                            case -1050:
                            case -1306:
                                //for scanner
                                if (ret == -1306) {
                                    EPLog.w(TAG, "eScanLib return ESCAN_ERR_SCANNER_NOT_USEFUL");
                                    ret = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;

                }

                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The probe's messages are already queued: the shared driver wrapper lets go of
                // this activity's handler.
                mPrinter.getMEscpLib().setHanlder(null);

                if (progress.isShowing()) {
                    progress.dismiss();
                }

                if (result == 0) {
                    //If add printer, need check IP Printer has already registed or not
                    if (bAddNewPrinter) {
                        // The printer ID from the probe is the storage key, so a hit means that
                        // printer is already registered; the user stays on this screen and nothing
                        // is saved.
                        EPPrinterInfo checkPrinter = manager.loadIpPrinterInfo(printerInfo.printerID);
                        if (checkPrinter != null) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(
                                    ActivityIpPrinterSetting.this)
                                    .setCancelable(false)
                                    .setMessage(
                                            getString(R.string.str_ipprinter_registed_already))
                                    .setNegativeButton(
                                            getString(R.string.str_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            });
                            dialog.show();

                            return;
                        }
                    }

                    // Removing the old entry before saving keeps a single copy when the printer
                    // ID, and so the key, has changed.
                    if ((oldItemKey != null) && (oldItemKey.length() > 0)) {
                        manager.deleteIpPrinterInfo(oldItemKey);
                    }

                    String printerNameValue = printerName.getText().toString();
                    // An empty name falls back to the printer name reported by the probe.
                    if (printerNameValue.length() > 0) {
                        printerInfo.userDefName = printerName.getText().toString();
                    } else {
                        printerInfo.userDefName = printerInfo.printerName;
                    }

                    manager.saveIPPrinterInfo(printerInfo.printerID, printerInfo);

                    // Hands the saved entry's details back to the caller under these extra keys.
                    Intent intent = new Intent();
                    intent.putExtra("PRINTER_NAME", printerInfo.printerName);
                    intent.putExtra("PRINTER_ID", printerInfo.printerID);
                    intent.putExtra("SCAN_REFS_SCANNER_ID", printerInfo.scannerID);
                    intent.putExtra("PRINTER_IP", printerInfo.printerIP);
                    intent.putExtra("PRINTER_SERIAL_NO", printerInfo.printerSerialNo);

                    ActivityIpPrinterSetting.this.setResult(Activity.RESULT_OK, intent);
                    ActivityIpPrinterSetting.this.finish();

                } else {

                    // Each entry is read by index: element 1 is passed to makeMessageBox before
                    // element 0, and the third value is not read here.
                    Integer ers[];
                    // -500001 gets its own communication-error text; other codes are looked up in
                    // the error table, and codes it lacks show a not-implemented message.
                    if (-500001 == result.intValue()) { // communication error
                        ers = new Integer[]{
                                R.string.str_ipprinter_comerror_edit, R.string.EPS_PRNERR_COMM_TITLE2,
                                0
                        };
                    } else {
                        ers = MediaInfo.ErrorTable.getStringId(result);
                        if (ers == null) {  // Not implemented yet
                            ers = new Integer[]{R.string.NOT_IMPLEMENT,
                                    R.string.NOT_IMPLEMENT_TITLE, 1
                            };
                        }
                    }

                    Dialog dialog = Utils.makeMessageBox(ActivityIpPrinterSetting.this,
                            getString(ers[1]), getString(ers[0]), getString(R.string.str_ok));
                    dialog.show();
                }
            }

        };

        task.execute(ipAdress);
    }

    /**
     * Built while the activity is constructed on the main thread, so messages posted through the
     * driver wrapper are handled on that thread's looper.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Bundle bund = msg.getData();

            switch (msg.what) {
                case ADD_PRINTER:
                    EPLog.w(TAG, "Recieve ADD_PRINTER");
                    // Overwrites the name, ID and serial number in printerInfo; this ID later
                    // becomes the key the entry is saved under.
                    printerInfo.printerName = bund.getString(PRINTER_NAME);
                    printerInfo.printerID = bund.getString(PRINTER_ID);
                    printerInfo.printerSerialNo = bund.getString(PRINTER_SERIAL_NO);
                    break;

                case ADD_SCANNER:
                    EPLog.w(TAG, "Recieve ADD_SCANNER");
                    // The scanner ID arrives under the same id key that printer messages use.
                    printerInfo.scannerID = bund.getString(PRINTER_ID);
                    break;

                default:
                    break;
            }

            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // extra here.
            return false;
        }
    });
}
