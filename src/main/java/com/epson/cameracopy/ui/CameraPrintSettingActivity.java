/*
 * Lets the user pick a printer and its print options, then stores them when Done is pressed or
 * restores the previous state on Back. The options the printer supports are read from a bound
 * service through a chain of handler messages. PROBE_PRINTER searches for the printer, and the
 * service callback then posts GET_SUPPORTED_MEDIA, which leads through paper size, paper type,
 * layout, quality, paper source, colour and duplex to GET_ADVANCED. Each step reuses the size and
 * type indexes found by earlier steps and keeps the screen locked until the chain ends. The
 * supported-media and area-info files exist as working, previous and saved copies. The chain's
 * end, Done and Back move data between these copies, and undoFlag picks the direction at the
 * chain's end. Each option row opens a detail screen for a result, whose choice is written back
 * into the fields and may restart the chain from the step it affects.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.iprint.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.cameracopy.R;

import epson.common.Utils;
import epson.print.CommonDefine;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;
import epson.print.screen.PageRangeSetting;
import epson.print.screen.PrinterInfoDetail;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the click listener for every button and row wired in setClickListener, so all taps
 * reach onClick.
 */
public class CameraPrintSettingActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "CameraPrintSetting";

    /**
     * Extras read from the printer search result: the chosen printer as a Parcelable and the SSID
     * string that becomes autoConnectSsid.
     */
    private static final String EXTRA_PRINTER = "myprinter";
    private static final String EXTRA_SIMPLEAP = "simpleap";

    /**
     * Result codes from the service. GET_SUPPORTED_MEDIA treats -1000, -1100 and -1351 (together
     * with -1201, -1202 and -1203) as a failed read, and EPS_ERR_NONE is the only success code for
     * searchPrinters and onNotifyContinueable.
     */
    private final int EPS_ERR_NONE = 0;
    private final int EPS_ERR_OPR_FAIL = -1000;
    private final int EPS_ERR_COMM_ERROR = -1100;
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell
     * the printer search, the option detail screen and the page range screen apart.
     */
    private final static int REQUEST_CODE_PRINTER = 0x00;
    private final static int REQUEST_CODE_INFO = 0x01;
    private final static int REQUEST_CODE_PAGE_RANGE = 0x02;
    private final int EPS_ERR_PRINTER_NOT_SET = -1351;

    /**
     * Lower bound for brightness, contrast and saturation. The minus button is disabled when a
     * value reaches it, and onClick clamps to it.
     */
    private final int COLOR_VALUE_MIN = -50;

    /**
     * Upper bound for the same three adjustments, enforced the same way by the plus buttons.
     */
    private final int COLOR_VALUE_MAX = 50;
    // language(Application Variable)
    private int lang = 1;
    /**
     * Read from the PRINT_DOCUMENT extra, with false when absent. It picks the CameraPrintSetting
     * kind, sends 1 (document) or 2 otherwise to getSupportedMedia and getColor, and decides
     * whether the page range or the print date is stored.
     */
    private boolean isDocumentSetting = true;

    /**
     * Sheet count from the SHEETS extra, set only in document mode. It is passed to
     * PageRangeSetting, and a value of 1 hides the page range arrow.
     */
    private int sheets = 1;

    private TextView printerName;
    private TextView paperSizeInfo;
    private TextView paperTypeInfo;
    private TextView layoutInfo;
    private TextView qualityInfo;
    private TextView paperSourceInfo;
    private TextView copies;
    private Button copiesMinus;
    private Button copiesPlus;
    /**
     * Copy count. onClick keeps it within COPIES_MIN..COPIES_MAX, that is 1..30.
     */
    private int copiesValue;
    private TextView colorInfo;
    private TextView duplexInfo;
    private TextView feedDirectionInfo;
    private TextView printDateInfo;

    private TextView brightness;
    private Button brightnessMinus;
    private Button brightnessPlus;
    private int brightnessValue;
    private TextView contrast;
    private Button contrastMinus;
    private Button contrastPlus;
    private int contrastValue;
    private TextView saturation;
    private Button saturationMinus;
    private Button saturationPlus;
    private int saturationValue;

    /**
     * The currently chosen code for each option. The screen shows the label the matching MediaInfo
     * table gives for it, and saveChanged stores the code.
     */
    private int paperSize;
    private int paperType;
    private int layout;
    private int quality;
    private int paperSource;
    private int color;
    private int duplex;
    private int feedDirection;
    private int printdate;

    /**
     * Page range returned by PageRangeSetting and shown as "start..end", for example 1..3. It is
     * stored only in document mode.
     */
    private boolean printAll;
    private int startValue;
    private int endValue;

    /**
     * Its visibility doubles as the loading flag: onClick ignores every tap while it is not GONE.
     */
    private ProgressBar progressGetOption;

    /**
     * Result code returned to the caller when Done is pressed.
     */
    private final int SETTING_DONE = 3;
    private final int COPIES_MIN = 1;
    private final int COPIES_MAX = 30;

    /**
     * Identity of the chosen printer, filled from the current printer in loadConfig or from a
     * search result, and written back in saveChanged.
     */
    private String printerDeviceId;
    private String printerId;
    private String printerIp;
    private String printerSerialNo;
    private String printerEmailAddress;
    /**
     * Location code. 0 is turned into 1 on load, 2 is treated as remote (no search, an access key
     * and no language query), and 3 makes the search use type 2.
     */
    private int printerLocation;

    /**
     * Scratch lookup table. Each use creates a table, reads one string id from it and calls
     * destructor right away.
     */
    private MediaInfo.AbstractInfo mLookupTable;
    /**
     * Remembers the paper type last chosen for each paper size, so a new size can start from its
     * own type.
     */
    private MediaInfo.AbstractInfo mPaperSizeType;

    /**
     * Set to false when the supported-media read fails, and to true on success or on any search
     * callback.
     */
    boolean isInfoAvai = false;

    /**
     * From the PRINTAREA extra in document mode. It makes the page range visible but not clickable
     * for location 2 when the preview is enabled.
     */
    private boolean disablePrintArea = false;

    /**
     * Printer returned by the search screen. Its name goes with the SSID when saveChanged stores
     * an auto-connect entry.
     */
    private MyPrinter printer = null;

    private boolean isTryConnectSimpleAp = false;
    /**
     * onResume restarts the option load only while this is true, the printer ID is set and the
     * location is 1.
     */
    private boolean isRetryAfterConnectSimpleAp = false;

    /**
     * Three states for saveChanged: null leaves the auto-connect entry alone, empty clears it, and
     * a non-empty value stores it. resetSettings sets it to empty.
     */
    private String autoConnectSsid = null;
    private Context mContext = null;
    /**
     * Read from the ENABLE_SHOW_PREVIEW preference. It only matters for the page range row of a
     * location 2 printer.
     */
    private boolean enableShowPreview = false;

    /**
     * Never reassigned, so it stays true. Because of that, codes 91-93 and layout 4 are dropped
     * and the duplex, feed direction, print date and change-colour rows are hidden.
     */
    private boolean mCameraCopy = true;

    /**
     * Chooses the direction of updateSupportedMediaFile at the end of the chain. It is cleared
     * before each new load and set when any service read fails or falls back to a default, so a
     * partial read puts the previous media file back.
     */
    boolean undoFlag = true;

    /**
     * Null until onServiceConnected. Every handler step that needs it reposts itself after 100 ms
     * until it is set.
     */
    private IEpsonService mEpsonService = null;
    /**
     * Binding callbacks. On connect the service is wrapped and mCallback is registered, so that
     * search results and errors reach this screen.
     */
    private final ServiceConnection mEpsonConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            EPLog.v("SettingScr", "onServiceDisconnected");
            try {
                // Drops the callback before the reference is cleared, so later steps go back to
                // waiting for a new connection.
                mEpsonService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mEpsonService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the service interface. On connect the stub may hand back a
            // proxy.
            mEpsonService = IEpsonService.Stub.asInterface(service);
            EPLog.v("SettingScr", "onServiceConnected");
            if (mEpsonService != null) {
                try {
                    // Without this registration no callback arrives after searchPrinters, and the
                    // chain would never move past PROBE_PRINTER.
                    mEpsonService.registerCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Message codes for the loading chain, run in the order of the values from 0 to 6, then 32 and
     * 64. They must stay different from the search codes below, because both sets share one
     * handler switch.
     */
    private final int GET_SUPPORTED_MEDIA = 0;
    private final int GET_PAPER_SIZE = 1;
    private final int GET_PAPER_TYPE = 2;
    private final int GET_LAYOUT = 3;
    private final int GET_QUALITY = 4;
    private final int GET_PAPER_SOURCE = 5;
    private final int GET_COLOR = 6;
    private final int GET_DUPLEX = 32;
    private final int GET_ADVANCED = 64;

    /**
     * More handler codes. SEARCH_BY_ID and SEARCH_ERROR have no case of their own, so they would
     * fall to the default branch.
     */
    private final int SEARCH_BY_ID = 0x07;
    private final int SEARCH_ERROR = 0x10;
    private final int PROBE_PRINTER = 0x11;
    private final int SHOW_ERROR_DIALOG = 0x12;

    /**
     * Positions of the chosen size and type in the printer's lists. Later service queries and the
     * detail screens use these positions rather than the codes.
     */
    private int sizeIndex = 0;
    private int typeIndex = 0;
    /**
     * info is scratch space for the step that is running. The other arrays keep each option's
     * supported codes for the detail screens and for deciding whether a row shows its arrow.
     */
    private int[] info = null;
    private int[] paper_source_info = null;
    private int[] color_info = null;
    private int[] paper_size_info = null;
    private int[] paper_type_info = null;
    private int[] layout_info = null;
    private int[] quality_info = null;
    private int[] duplex_info = null;

    Boolean isNotLoading = true;
    /**
     * Created while the activity is being built, so it uses that thread's looper. Each step
     * therefore runs on the UI thread and can touch views directly.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            EPLog.i("SettingScr", "handleMessage call setScreenState = false");
            // Each message locks the rows first. The lock is lifted only by GET_ADVANCED, the
            // default branch, resetSettings or the OK button of the error dialog.
            setScreenState(false);

            // Built for each message only to supply default paper size and type for the current
            // kind.
            @SuppressWarnings("static-access")
            CameraPrintSetting printsettings = new CameraPrintSetting(CameraPrintSettingActivity.this,
                    (isDocumentSetting ? CameraPrintSetting.Kind.document : CameraPrintSetting.Kind.photo));
            switch (msg.what) {
            case GET_SUPPORTED_MEDIA: {
                if (mEpsonService != null) {
                    try {
                        boolean isRemotePrinter = false;
                        String printerAccessKey = "";
                        // Location 2 is queried as remote and needs the access key saved for its
                        // email address. It stays empty if no saved entry is found.
                        if (printerLocation == 2) {
                            isRemotePrinter = true;
                            EPPrinterManager printerManager = new EPPrinterManager(mContext);
                            if (printerManager != null) {
                                EPPrinterInfo printerInfo = printerManager.loadRemotePrinterInfo(printerEmailAddress);
                                if (printerInfo != null) {
                                    printerAccessKey = printerInfo.printerAccessKey;
                                }
                            }
                        }
                        // The second argument is 1 for document settings and 2 otherwise.
                        int ret = mEpsonService.getSupportedMedia(isRemotePrinter,
                                isDocumentSetting ? 1 : 2,
                                printerEmailAddress, printerAccessKey);
                        // Every listed failure is reported as EPS_ERR_COMM_ERROR, so the user
                        // always sees the generic read-error dialog and the printer is then reset.
                        if (ret == EPS_ERR_COMM_ERROR || ret == EPS_ERR_PRINTER_NOT_SET || ret == EPS_ERR_OPR_FAIL
                                || ret == -1201
                                || ret == -1202
                                || ret == -1203) {
                            isInfoAvai = false;
                            Message mesg = new Message();
                            mesg.what = SHOW_ERROR_DIALOG;
                            mesg.arg1 = EPS_ERR_COMM_ERROR;
                            mHandler.sendMessage(mesg);
                            return true;
                        } else {
                            EPLog.i("SettingScr", "mEpsonService.getSupportedMedia()");
                            isInfoAvai = true;
                            // Success starts the per-option chain, beginning with paper size.
                            mHandler.sendEmptyMessage(GET_PAPER_SIZE);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    EPLog.i("SettingScr", "isInfoAvai = " + isInfoAvai);
                } else {
                    // The service is not bound yet, so this step is tried again in 100 ms. The
                    // other steps use the same wait.
                    mHandler.sendEmptyMessageDelayed(GET_SUPPORTED_MEDIA, 100);
                }
            }
                break;
            case GET_PAPER_SIZE: {
                if (mEpsonService == null) {
                    mHandler.sendEmptyMessageDelayed(GET_PAPER_SIZE, 100);
                } else {
                    EPLog.i("SettingScr", "GET_PAPER_SIZE");
                    // Cleared first so that a failed call leaves null instead of the array from an
                    // earlier step.
                    info = null;
                    try {
                        info = mEpsonService.getPaperSize();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        undoFlag = true;
                    }

                    // With no list from the service, the only choice becomes the kind's default
                    // size, and undoFlag makes the end of the chain restore the previous media
                    // file.
                    if (info == null) {
                        undoFlag = true;
                        info = new int[1];
                        info[0] = printsettings.getDefaultPaperSize();
                    }

                    if (info != null && info.length > 0) {
                        // The arrow that opens the detail screen shows only when there is more
                        // than one choice.
                        if (info.length <= 1) {
                            ((ImageView) findViewById(R.id.paper_size_next_screen_imv)).setVisibility(View.GONE);
                        } else {
                            ((ImageView) findViewById(R.id.paper_size_next_screen_imv)).setVisibility(View.VISIBLE);
                        }

                        // Keeps the saved size if the printer offers it, otherwise the default
                        // size, otherwise the first entry. For example, saved 5 with list [1,2,3]
                        // and default 2 gives index 1 and size 2; if the default were 9, the
                        // result would be index 0 and size 1.
                        sizeIndex = 0;
                        for (; sizeIndex < info.length; sizeIndex++) {
                            if (paperSize == info[sizeIndex]) {
                                break;
                            }
                        }
                        if (sizeIndex >= info.length) {
                            int defalutPaperSize = printsettings.getDefaultPaperSize();
                            for (sizeIndex = 0; sizeIndex < info.length; sizeIndex++) {
                                if (defalutPaperSize == info[sizeIndex]) {
                                    paperSize = defalutPaperSize;
                                    break;
                                }
                            }
                        }
                        if (sizeIndex >= info.length) {
                            // default value : first element
                            sizeIndex = 0;
                            paperSize = info[sizeIndex];
                        }
                        // paper_size_info ends up pointing at the service's array itself, which
                        // survives when info is cleared in the next step.
                        paper_size_info = new int[info.length];
                        paper_size_info = info;
                        mLookupTable = new MediaInfo.PaperSize();
                        paperSizeInfo.setText(getString(mLookupTable.getStringId(paperSize)));
                        mLookupTable.destructor();
                        // The paper type step runs only after sizeIndex has been settled here,
                        // because it queries the types for that index.
                        mHandler.sendEmptyMessage(GET_PAPER_TYPE);
                    }
                }
            }
                break;
            case GET_PAPER_TYPE: {
                if (mEpsonService == null) {
                    mHandler.sendEmptyMessageDelayed(GET_PAPER_TYPE, 100);
                } else {
                    EPLog.i("SettingScr", "GET_PAPER_TYPE");
                    info = null;
                    try {
                        // The list of types depends on the size index chosen in the step before.
                        info = mEpsonService.getPaperType(sizeIndex);
                    } catch (RemoteException e) {
                        undoFlag = true;
                        e.printStackTrace();
                    }
                    if (mCameraCopy) {
                        // Drops codes 91, 92 and 93 in camera-copy mode. A null list stays null
                        // and falls to the default below.
                        info = removeCddvdMedia(info);
                    }
                    if (info == null) {
                        undoFlag = true;
                        info = new int[1];
                        info[0] = printsettings.getDefaultPaperType();
                    }

                    if (info != null && info.length > 0) {
                        if (info.length <= 1) {
                            ((ImageView) findViewById(R.id.paper_type_next_screen_imv)).setVisibility(View.GONE);
                        } else {
                            ((ImageView) findViewById(R.id.paper_type_next_screen_imv)).setVisibility(View.VISIBLE);
                        }

                        // Same choice rule as for size: the saved type, then the default type,
                        // then the first entry. typeIndex then feeds the layout, quality, source,
                        // colour and duplex queries.
                        typeIndex = 0;
                        for (; typeIndex < info.length; typeIndex++) {
                            if (paperType == info[typeIndex]) {
                                break;
                            }
                        }
                        if (typeIndex >= info.length) {
                            int defalutPaperType = printsettings.getDefaultPaperType();
                            for (typeIndex = 0; typeIndex < info.length; typeIndex++) {
                                if (defalutPaperType == info[typeIndex]) {
                                    paperType = defalutPaperType;
                                    break;
                                }
                            }
                        }
                        if (typeIndex >= info.length) {
                            // default value : first element
                            typeIndex = 0;
                            paperType = info[typeIndex];
                        }
                        paper_type_info = new int[info.length];
                        paper_type_info = info;
                        // The label is looked up in the PaperType table. The next step,
                        // GET_LAYOUT, depends on both indexes.
                        mLookupTable = new MediaInfo.PaperType();
                        paperTypeInfo.setText(getString(mLookupTable.getStringId(paperType)));
                        mLookupTable.destructor();
                        mHandler.sendEmptyMessage(GET_LAYOUT);
                    }
                }
            }
                break;
            case GET_LAYOUT: {
                if (mEpsonService == null) {
                    mHandler.sendEmptyMessageDelayed(GET_LAYOUT, 100);
                } else {
                    EPLog.i("SettingScr", "GET_LAYOUT");
                    info = null;
                    try {
                        // Layouts depend on both the size and the type index.
                        info = mEpsonService.getLayout(sizeIndex, typeIndex);
                    } catch (RemoteException e) {
                        undoFlag = true;
                        e.printStackTrace();
                    }

                    if (info == null) {
                        undoFlag = true;
                    }

                    // With no list, and also for document settings outside camera-copy mode, the
                    // only layout offered is code 2.
                    if (info == null || (isDocumentSetting && !mCameraCopy)) {
                        info = new int[1];
                        info[0] = 2;
                    }
                    if (info != null && info.length > 0) {
                        if (info.length <= 1) {
                            ((ImageView) findViewById(R.id.layout_next_screen_imv)).setVisibility(View.GONE);
                        } else {
                            ((ImageView) findViewById(R.id.layout_next_screen_imv)).setVisibility(View.VISIBLE);
                        }

                        // Keeps the current layout when it is listed, otherwise takes the first
                        // entry. The check uses the unfiltered list.
                        int layoutIndex = 0;
                        for (; layoutIndex < info.length; layoutIndex++) {
                            EPLog.v("layout info", "layout info " + info[layoutIndex]);
                            if (layout == info[layoutIndex]) {
                                break;
                            }
                        }
                        if (layoutIndex >= info.length) {
                            // default value : first element
                            layoutIndex = 0;
                            layout = info[layoutIndex];
                        }

                        mLookupTable = new MediaInfo.Layout();

                        // Layout 8 is not offered; fall back to layout 2
                        if (layout == 8) {
                            layout = 2;
                        }

                        // Builds the list offered in the detail screen. It leaves out code 8, and
                        // in camera-copy mode every 4, and falls back to [2] if nothing is left.
                        // For example [1,2,4,8] becomes [1,2] and [4,8] becomes [2].
                        ArrayList<Integer> layout_info_new = new ArrayList<Integer>();
                        for (layoutIndex = 0; layoutIndex < info.length; layoutIndex++) {
                            if (info[layoutIndex] != 8) {
                                layout_info_new.add(info[layoutIndex]);
                            }
                        }
                        if (mCameraCopy) {
                            // The Integer must be boxed so that remove(Object) is called rather
                            // than remove(int index). The loop repeats because each call removes
                            // only one occurrence.
                            while (layout_info_new.remove(Integer.valueOf(4))) {
                            }
                        }

                        if (layout_info_new.size() == 0) {
                            layout_info_new.add(2);
                        }

                        // Copied into an int[] because launchDetailScreen passes the list with
                        // Bundle.putIntArray.
                        layout_info = new int[layout_info_new.size()];
                        for (layoutIndex = 0; layoutIndex < layout_info_new.size(); layoutIndex++) {
                            layout_info[layoutIndex] = layout_info_new.get(layoutIndex);
                        }

                        layoutInfo.setText(getString(mLookupTable.getStringId(layout)));
                        mLookupTable.destructor();
                        mHandler.sendEmptyMessage(GET_QUALITY);
                    }
                }
            }
                break;
            case GET_QUALITY: {
                if (mEpsonService == null) {
                    mHandler.sendEmptyMessageDelayed(GET_QUALITY, 100);
                } else {
                    EPLog.i("SettingScr", "GET_QUALITY");
                    info = null;
                    try {
                        // Quality also depends on the size and type indexes.
                        info = mEpsonService.getQuality(sizeIndex, typeIndex);
                    } catch (RemoteException e) {
                        undoFlag = true;
                        e.printStackTrace();
                    }
                    // Falls back to the single quality code 2 when the service gives nothing.
                    if (info == null) {
                        undoFlag = true;
                        info = new int[1];
                        info[0] = 2;
                    }

                    if (info != null && info.length > 0) {
                        if (info.length <= 1) {
                            ((ImageView) findViewById(R.id.quality_next_screen_imv)).setVisibility(View.GONE);
                        } else {
                            ((ImageView) findViewById(R.id.quality_next_screen_imv)).setVisibility(View.VISIBLE);
                        }

                        // Keeps the current quality when listed, otherwise takes the first entry.
                        int qualityIndex = 0;
                        for (; qualityIndex < info.length; qualityIndex++) {
                            if (quality == info[qualityIndex]) {
                                break;
                            }
                        }
                        if (qualityIndex >= info.length) {
                            // default value : first element
                            qualityIndex = 0;
                            quality = info[qualityIndex];
                        }

                        quality_info = new int[info.length];
                        quality_info = info;
                        mLookupTable = new MediaInfo.Quality();
                        qualityInfo.setText(getString(mLookupTable.getStringId(quality)));
                        mLookupTable.destructor();
                        mHandler.sendEmptyMessage(GET_PAPER_SOURCE);
                    }
                }
            }
                break;
            case GET_PAPER_SOURCE: {
                if (mEpsonService == null) {
                    mHandler.sendEmptyMessageDelayed(GET_PAPER_SOURCE, 100);
                } else {
                    EPLog.i("SettingScr", "GET_PAPER_SOURCE");
                    paper_source_info = null;
                    try {
                        // The printer location is passed along with the indexes, so the list can
                        // differ by location.
                        paper_source_info = mEpsonService.getPaperSource(sizeIndex, typeIndex, printerLocation);
                    } catch (RemoteException e) {
                        undoFlag = true;
                        e.printStackTrace();
                    }

                    if (paper_source_info == null) {
                        undoFlag = true;
                        paper_source_info = new int[1];
                        // Falls back to the single source code 128.
                        paper_source_info[0] = 128;
                    }

                    if (paper_source_info != null && paper_source_info.length > 0) {
                        int paperSourceIndex = 0;
                        for (; paperSourceIndex < paper_source_info.length; paperSourceIndex++) {
                            if (paperSource == paper_source_info[paperSourceIndex]) {
                                break;
                            }
                        }
                        if (paperSourceIndex >= paper_source_info.length) {
                            // default value : first element
                            paperSourceIndex = 0;
                            paperSource = paper_source_info[paperSourceIndex];
                        }

                        // With only one source, the label shows code 128 while paperSource keeps
                        // the printer's real code. For example, list [4] gives paperSource 4 but
                        // the label for 128. onClick and launchDetailScreen apply the same
                        // substitution.
                        int paperSourceTmp = paperSource;

                        if (paper_source_info != null && paper_source_info.length <= 1) {
                            ((ImageView) findViewById(R.id.paper_source_next_screen_imv)).setVisibility(View.GONE);
                            paperSourceTmp = 128;
                        } else {
                            ((ImageView) findViewById(R.id.paper_source_next_screen_imv)).setVisibility(View.VISIBLE);
                        }
                        mLookupTable = new MediaInfo.PaperSource();
                        paperSourceInfo.setText(getString(mLookupTable.getStringId(paperSourceTmp)));
                        mLookupTable.destructor();
                        // Colour comes next. Duplex, reached after colour, reads the paperSource
                        // settled here.
                        mHandler.sendEmptyMessage(GET_COLOR);
                    }
                }
            }
                break;
            case GET_COLOR: {
                if (mEpsonService == null) {
                    mHandler.sendEmptyMessageDelayed(GET_COLOR, 100);
                } else {
                    EPLog.i("SettingScr", "GET_COLOR");
                    color_info = null;
                    try {
                        // The colour query takes whether the printer is remote (location 2) and 1
                        // for document settings or 2 otherwise.
                        color_info = mEpsonService.getColor((printerLocation == 2),
                                (isDocumentSetting ? 1 : 2), sizeIndex,
                                typeIndex);
                    } catch (RemoteException e) {
                        undoFlag = true;
                        e.printStackTrace();
                    }
                    if (color_info == null) {
                        undoFlag = true;
                    }
                    // An empty list is also replaced, here by the two codes 0 and 1, so the colour
                    // row always has a choice. Only null marks the load for undo.
                    if (color_info == null || color_info.length <= 0) {
                        color_info = new int[2];
                        color_info[0] = 0;
                        color_info[1] = 1;
                    }
                    if (color_info != null && color_info.length > 0) {
                        // Keeps the current colour when listed, otherwise takes the first entry.
                        int colorIndex = 0;
                        for (; colorIndex < color_info.length; colorIndex++) {
                            if (color == color_info[colorIndex]) {
                                break;
                            }
                        }
                        if (colorIndex >= color_info.length) {
                            // default value : first element
                            colorIndex = 0;
                            color = color_info[colorIndex];
                        }

                        mLookupTable = new MediaInfo.Color();
                        colorInfo.setText(getString(mLookupTable.getStringId(color)));
                        mLookupTable.destructor();
                        mHandler.sendEmptyMessage(GET_DUPLEX);
                    }
                }
            }
                break;
            case GET_DUPLEX: {
                if (mEpsonService == null) {
                    mHandler.sendEmptyMessageDelayed(GET_DUPLEX, 100);
                } else {
                    EPLog.i("SettingScr", "GET_DUPLEX");
                    duplex_info = null;
                    int bduplex = 0;
                    try {
                        // The service returns a flag rather than a list. It stays 0 if the call
                        // throws, which leaves only the first duplex code.
                        bduplex = mEpsonService.getDuplex(sizeIndex, typeIndex);
                    } catch (RemoteException e) {
                        undoFlag = true;
                        e.printStackTrace();
                    }
                    // Three duplex codes are offered only when the flag is non-zero and the paper
                    // source is not 16. For example, flag 1 with source 16 gives [0], and duplex
                    // is then forced to 0.
                    if (bduplex != 0 && paperSource != 16) {
                        duplex_info = new int[3];
                        duplex_info[0] = 0;
                        duplex_info[1] = 1;
                        duplex_info[2] = 2;
                    } else {
                        duplex_info = new int[1];
                        duplex_info[0] = 0;
                    }
                    if (duplex_info != null && duplex_info.length > 0) {
                        int duplexIndex = 0;
                        for (; duplexIndex < duplex_info.length; duplexIndex++) {
                            if (duplex == duplex_info[duplexIndex]) {
                                break;
                            }
                        }
                        if (duplexIndex >= duplex_info.length) {
                            // default value : first element
                            duplexIndex = 0;
                            duplex = duplex_info[duplexIndex];
                        }

                        mLookupTable = new MediaInfo.Duplex();
                        duplexInfo.setText(getString(mLookupTable.getStringId(duplex)));
                        mLookupTable.destructor();
                    }
                    EPLog.i("SettingScr", "get Color setScreenState = true");
                    // Duplex is the last service query. GET_ADVANCED only redraws.
                    mHandler.sendEmptyMessage(GET_ADVANCED);
                }
            }
                break;
            // Needs no service. It redraws the page range, feed direction, print date and the
            // three adjustments, then ends the chain. It is also posted after a page range result.
            case GET_ADVANCED: {
                ((TextView) findViewById(R.id.page_range_value)).setText(new StringBuilder().append(startValue)
                        .append("..").append(endValue).toString());

                // printer language 4 uses the reverse feed direction
                if (lang == 4) {
                    feedDirection = 1;
                } else {
                    feedDirection = 0;
                }
                mLookupTable = new MediaInfo.FeedDirection();
                feedDirectionInfo.setText(getString(mLookupTable.getStringId(feedDirection)));
                mLookupTable.destructor();

                mLookupTable = new MediaInfo.PrintDate();
                printDateInfo.setText(getString(mLookupTable.getStringId(printdate)));
                mLookupTable.destructor();

                brightness.setText(String.valueOf(brightnessValue));
                // The buttons are disabled only at the exact bound. The values never leave the
                // bounds because onClick clamps them.
                brightnessMinus.setEnabled(brightnessValue == COLOR_VALUE_MIN ? false : true);
                brightnessPlus.setEnabled(brightnessValue == COLOR_VALUE_MAX ? false : true);
                contrast.setText(String.valueOf(contrastValue));
                contrastMinus.setEnabled(contrastValue == COLOR_VALUE_MIN ? false : true);
                contrastPlus.setEnabled(contrastValue == COLOR_VALUE_MAX ? false : true);
                saturation.setText(String.valueOf(saturationValue));
                saturationMinus.setEnabled(saturationValue == COLOR_VALUE_MIN ? false : true);
                saturationPlus.setEnabled(saturationValue == COLOR_VALUE_MAX ? false : true);
                // The rows are laid out and unlocked before the media files are rolled.
                updateSettingView();
                setScreenState(true);
                // With undoFlag false the working media file is copied over the previous one,
                // committing it. With true the previous file is copied back over the working one.
                updateSupportedMediaFile(undoFlag);
            }
                break;
            // Location 2 goes straight to the supported-media read. Other printers are searched by
            // ID and IP: type 2 for location 3 and 1 otherwise.
            case PROBE_PRINTER: {
                if (mEpsonService == null) {
                    mHandler.sendEmptyMessageDelayed(PROBE_PRINTER, 100);
                } else {
                    try {
                        if (printerLocation == 2) {
                            mHandler.sendEmptyMessage(GET_SUPPORTED_MEDIA);
                        } else {
                            int nSearchType = 1;
                            if (printerLocation == 3) {
                                nSearchType = 2;
                            }
                            // A failed start of the search is retried every 100 ms. A started
                            // search reports back through mCallback, which posts
                            // GET_SUPPORTED_MEDIA.
                            if (mEpsonService.searchPrinters(printerId, printerIp, nSearchType) != EPS_ERR_NONE) {
                                mHandler.sendEmptyMessageDelayed(PROBE_PRINTER, 100);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
                break;
            // Communication and operation failures get the generic read-error text. Other codes
            // get strings from MediaInfo.ErrorTable, with entry 1 as the title and entry 0 as the
            // message.
            case SHOW_ERROR_DIALOG: {
                switch (msg.arg1) {
                case EPS_ERR_COMM_ERROR:
                case EPS_ERR_OPR_FAIL:
                    String title = getString(R.string.epsonconnect_str_error_get_info_from_printer_title);
                    String message = getString(R.string.epsonconnect_str_error_get_info_from_printer);
                    showErrorDialog(title, message);
                    break;
                default:
                    Integer[] error = MediaInfo.ErrorTable.getStringId(msg.arg1);
                    if (error == null) {
                        // An unknown code falls back to the NOT_IMPLEMENT strings, in the same
                        // order of message, title and count.
                        error = new Integer[] { R.string.NOT_IMPLEMENT, R.string.NOT_IMPLEMENT_TITLE, 1 };
                    }
                    showErrorDialog(getText(error[1]).toString(), getText(error[0]).toString());
                    break;
                }
                // After the dialog has restored the previous media file, the printer is forgotten,
                // so Done would save an empty printer.
                resetSettings();
            }
                break;

            // Any code without its own case, such as SEARCH_BY_ID or SEARCH_ERROR, shows the scan
            // title and unlocks the screen.
            default:
                EPLog.i("SettingScr", "default");
                printerName.setText(getString(R.string.str_lbl_title_scan));
                ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.GONE);
                setScreenState(true);
                break;
            }

            return true;
        }

        // Returns a new array without any 91, 92 or 93 and keeps the order of the rest. Null gives
        // null. For example [1,91,2,93,91] gives [1,2].
        private int[] removeCddvdMedia(int[] info) {
            int[] res = null;
            if (info != null) {
                List<Integer> lis = new ArrayList<Integer>();
                for (int i : info) {
                    lis.add(i);
                }
                Integer[] removeMedia = { 91, 92, 93 };
                for (Integer media : removeMedia) {
                    // remove(Object) takes out one match per call and returns true while one was
                    // found, so the loop removes every copy.
                    while (lis.remove(media))
                        ;
                }
                res = new int[lis.size()];
                for (int i = 0; i < lis.size(); i++) {
                    res[i] = lis.get(i);
                }
            }
            return res;
        }
    });

    /**
     * Binding starts before the views are loaded, so the connection is on its way while loadConfig
     * runs. The handler steps wait for it if it is late.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        bindEpsonService();

        mContext = this;

        Intent intent = this.getIntent();
        // Without the extra the screen works as photo settings.
        isDocumentSetting = intent.getBooleanExtra("PRINT_DOCUMENT", false);

        if (isDocumentSetting) {
            sheets = intent.getIntExtra("SHEETS", 1);
            disablePrintArea = intent.getBooleanExtra("PRINTAREA", false);
        }

        // titlebar
        TextView ttl = (TextView) findViewById(com.epson.iprint.wifidirect.R.id.title);
        ttl.setText(getString(R.string.str_btn_printer_settings));
        Button done = (Button) findViewById(R.id.save_button);
        done.setText(getString(R.string.str_done));

        // initialize
        printerName = (TextView) findViewById(R.id.printer_name);
        paperSizeInfo = (TextView) findViewById(R.id.paper_size_info);
        paperTypeInfo = (TextView) findViewById(R.id.paper_type_info);
        layoutInfo = (TextView) findViewById(R.id.layout_info);
        qualityInfo = (TextView) findViewById(R.id.quality_info);
        paperSourceInfo = (TextView) findViewById(R.id.paper_source_info);
        copies = (TextView) findViewById(R.id.copies);
        copiesMinus = (Button) findViewById(R.id.copies_minus_button);
        copiesPlus = (Button) findViewById(R.id.copies_plus_button);
        colorInfo = (TextView) findViewById(R.id.color_info);
        duplexInfo = (TextView) findViewById(R.id.duplex_info);
        feedDirectionInfo = (TextView) findViewById(R.id.feed_direction_info);
        printDateInfo = (TextView) findViewById(R.id.printdate_info);
        brightness = (TextView) findViewById(R.id.brightness);
        brightnessMinus = (Button) findViewById(R.id.brightness_minus_button);
        brightnessPlus = (Button) findViewById(R.id.brightness_plus_button);
        contrast = (TextView) findViewById(R.id.contrast);
        contrastMinus = (Button) findViewById(R.id.contrast_minus_button);
        contrastPlus = (Button) findViewById(R.id.contrast_plus_button);
        saturation = (TextView) findViewById(R.id.saturation);
        saturationMinus = (Button) findViewById(R.id.saturation_minus_button);
        saturationPlus = (Button) findViewById(R.id.saturation_plus_button);

        progressGetOption = (ProgressBar) findViewById(android.R.attr.theme);

        // This preference only matters for the page range rules in updateSettingView.
        SharedPreferences pref = getSharedPreferences("PREFS_EPSON_CONNECT", Context.MODE_PRIVATE);
        enableShowPreview = pref.getBoolean("ENABLE_SHOW_PREVIEW", false);

        // mediatype table look up for paper size, type and color
        // set current value or the last saved state
        // update setting view.

        loadConfig();

        // set listener
        setClickListener();
        // The listeners must be attached before any handler step unlocks the rows.
        updatePrinterIcon();

        // With no printer ID no load is started, and the screen is only laid out, never locked.
        if (printerId != null) {
            // Cleared so that a clean load commits its media file at the end.
            undoFlag = false;
            // When the saved media file could be copied into place, the search and supported-media
            // read are skipped and the chain starts at paper size. Otherwise the printer is probed
            // from the start.
            if (loadSupportedMediaFile()) {
                mHandler.sendEmptyMessage(GET_PAPER_SIZE);
            } else {
                mHandler.sendEmptyMessage(PROBE_PRINTER);
            }
        } else {
            updateSettingView();
        }
    }

    /**
     * Always hides the location icon. The other branches call it only to keep it hidden.
     */
    private void updatePrinterIcon() {
        ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.GONE);
    }

    // to set listener
    private void setClickListener() {
        copiesMinus.setOnClickListener(this);
        copiesPlus.setOnClickListener(this);
        brightnessMinus.setOnClickListener(this);
        brightnessPlus.setOnClickListener(this);
        contrastMinus.setOnClickListener(this);
        contrastPlus.setOnClickListener(this);
        saturationMinus.setOnClickListener(this);
        saturationPlus.setOnClickListener(this);
        if (isDocumentSetting) {
            // Page range can only be edited for document settings.
            findViewById(R.id.page_range_setting).setOnClickListener(this);
        }

        findViewById(R.id.printer).setOnClickListener(this);
        findViewById(R.id.paper_size).setOnClickListener(this);
        findViewById(R.id.paper_type).setOnClickListener(this);
        findViewById(R.id.layout).setOnClickListener(this);
        findViewById(R.id.quality).setOnClickListener(this);
        findViewById(R.id.paper_source).setOnClickListener(this);
        findViewById(R.id.color).setOnClickListener(this);
        findViewById(R.id.duplex).setOnClickListener(this);
        findViewById(R.id.feed_direction).setOnClickListener(this);
        findViewById(R.id.printdate).setOnClickListener(this);

        findViewById(R.id.save_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
    }

    // initialize with original value & last saved state & last selected state
    private void loadConfig() {
        MyPrinter printerInfo = MyPrinter.getCurPrinter(this);
        if (printerInfo != null && printerInfo.getName() != null) {
            printerName.setText(printerInfo.getUserDefName(this));
        } else {
            printerName.setText(getString(R.string.str_lbl_title_scan));
        }
        printerDeviceId = printerInfo.getName();
        printerId = printerInfo.getPrinterId();
        printerIp = printerInfo.getIp();
        printerSerialNo = printerInfo.getSerialNo();
        printerEmailAddress = printerInfo.getEmailAddress();
        printerLocation = printerInfo.getLocation();
        // A stored location of 0 is handled as 1. That gives search type 1 and keeps the area info
        // when the settings are saved.
        if (printerLocation == 0) {
            printerLocation = 1;
        }

        @SuppressWarnings("static-access")
        CameraPrintSetting printsettings = new CameraPrintSetting(this,
                (isDocumentSetting ? CameraPrintSetting.Kind.document : CameraPrintSetting.Kind.photo));
        // Stored values must be loaded before the fields below read them.
        printsettings.loadSettings();
        // reflect paper size & type info : mediatype table look up
        mLookupTable = new MediaInfo.PaperSize();
        paperSize = printsettings.paperSizeValue;
        paperSizeInfo.setText(getString(mLookupTable.getStringId(paperSize)));
        mLookupTable.destructor();

        mLookupTable = new MediaInfo.PaperType();
        paperType = printsettings.paperTypeValue;
        paperTypeInfo.setText(getString(mLookupTable.getStringId(paperType)));
        mLookupTable.destructor();
        // Loads the stored size-to-type pairs and records the current pair, so a size chosen later
        // can get its type back.
        mPaperSizeType = printsettings.loadPaperSizeTypePear();
        mPaperSizeType.putID(paperSize, paperType);

        // reflect layout
        mLookupTable = new MediaInfo.Layout();
        layout = printsettings.layoutValue;
        layoutInfo.setText(getString(mLookupTable.getStringId(layout)));
        mLookupTable.destructor();

        // reflect quality
        mLookupTable = new MediaInfo.Quality();
        quality = printsettings.qualityValue;
        qualityInfo.setText(getString(mLookupTable.getStringId(quality)));
        mLookupTable.destructor();

        // reflect paper source
        mLookupTable = new MediaInfo.PaperSource();
        paperSource = printsettings.paperSourceValue;
        paperSourceInfo.setText(getString(mLookupTable.getStringId(paperSource)));
        mLookupTable.destructor();

        // reflect color
        mLookupTable = new MediaInfo.Color();
        color = printsettings.colorValue;
        colorInfo.setText(getString(mLookupTable.getStringId(color)));
        mLookupTable.destructor();

        // copies
        copiesValue = printsettings.copiesValue;
        copies.setText(String.valueOf(copiesValue));
        copiesMinus.setEnabled(copiesValue == COPIES_MIN ? false : true);
        copiesPlus.setEnabled(copiesValue == COPIES_MAX ? false : true);

        // saturation etc.
        brightnessValue = printsettings.brightnessValue;
        contrastValue = printsettings.contrastValue;
        saturationValue = printsettings.saturationValue;

        // reflect duplex
        mLookupTable = new MediaInfo.Duplex();
        duplex = printsettings.duplexValue;
        duplexInfo.setText(getString(mLookupTable.getStringId(duplex)));
        mLookupTable.destructor();

        // reflect feedDirection
        mLookupTable = new MediaInfo.FeedDirection();
        feedDirection = printsettings.feedDirectionValue;
        feedDirectionInfo.setText(getString(mLookupTable.getStringId(feedDirection)));
        mLookupTable.destructor();

        // The printer's stored language decides the feed direction and which rows
        // updateSettingView shows.
        lang = printerInfo.getLang();

        // Document settings keep a page range and photo settings keep a print date. The other
        // value is not read.
        if (isDocumentSetting) {
            // reflect pagerange
            printAll = printsettings.printAll;
            startValue = printsettings.startValue;
            endValue = printsettings.endValue;
            ((TextView) findViewById(R.id.page_range_value)).setText(new StringBuilder().append(startValue)
                    .append("..").append(endValue).toString());
        } else {
            // reflect printdate setting
            mLookupTable = new MediaInfo.PrintDate();
            printdate = printsettings.printdate;
            printDateInfo.setText(getString(mLookupTable.getStringId(printdate)));
            mLookupTable.destructor();
        }
    }

    /**
     * Copies the saved media file over both the working and the previous copy, so a later undo
     * cannot bring back stale data. It returns false if the saved file is missing or a copy fails.
     * A missing saved area-info file is skipped without failing.
     */
    private boolean loadSupportedMediaFile() {
        File saveFile = new File(CommonDefine.SAVE_SUPPORTED_MEDIA);
        File tempFile = new File(CommonDefine.SUPPORTED_MEDIA);
        File preFile = new File(CommonDefine.PRE_SUPPORTED_MEDIA);

        EPLog.i(TAG, "call loadSupportedMedia");
        try {
            if (!saveFile.exists()) {
                EPLog.w("loadSupportedMedia", saveFile.getName() + " not exist");
                return false;
            }
            // Both copies are made from the same saved file, so they match after this call.
            Utils.copyFile(saveFile, tempFile);
            Utils.copyFile(saveFile, preFile);
        } catch (Exception e) {
            EPLog.w("loadSupportedMedia", "failure " + e.getMessage());
            return false;
        }
        File saveFile2 = new File(CommonDefine.SAVE_AREA_INFO);
        File tempFile2 = new File(CommonDefine.AREA_INFO);
        File preFile2 = new File(CommonDefine.PRE_AREA_INFO);
        try {
            if (saveFile2.exists()) {
                Utils.copyFile(saveFile2, tempFile2);
                Utils.copyFile(saveFile2, preFile2);
            }
        } catch (Exception e) {
            EPLog.w("loadSupportedMedia", "failure " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Commits or rolls back the last read. With undo false, working is copied over previous; with
     * true, previous is copied over working. For example, undo true makes file1 the previous copy
     * and file2 the working copy. A failed copy deletes both files of that pair and returns false.
     */
    private boolean updateSupportedMediaFile(boolean undo) {
        EPLog.i(TAG, "call updateSupportedMedia");

        File file1 = new File(CommonDefine.SUPPORTED_MEDIA);
        File file2 = new File(CommonDefine.PRE_SUPPORTED_MEDIA);

        // Swapping the two names lets one copy call serve both directions.
        if (undo) {
            File tmp = file1;
            file1 = file2;
            file2 = tmp;
        }

        try {
            Utils.copyFile(file1, file2);
        } catch (Exception e) {
            if (file1 != null && file1.exists()) {
                file1.delete();
            }
            if (file2 != null && file2.exists()) {
                file2.delete();
            }
            EPLog.w("updateSupportedMediaFile", "failure " + e.getMessage());
            return false;
        }

        file1 = new File(CommonDefine.AREA_INFO);
        file2 = new File(CommonDefine.PRE_AREA_INFO);

        if (undo) {
            File tmp = file1;
            file1 = file2;
            file2 = tmp;
        }

        try {
            // Area info is copied only when the source exists, because not every printer leaves
            // one.
            if (file1.exists()) {
                Utils.copyFile(file1, file2);
            }
        } catch (Exception e) {
            if (file1 != null && file1.exists()) {
                file1.delete();
            }
            if (file2 != null && file2.exists()) {
                file2.delete();
            }
            EPLog.w("updateSupportedMediaFile", "failure " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Copies the working media file to the saved copy, creating the folder first. Area info is
     * saved only for locations 1 and 3; for other locations both the working and the saved area
     * info are deleted. It returns false if a needed file is missing or a copy fails.
     */
    private boolean saveSupportedMediaFile() {
        EPLog.i(TAG, "call saveSupportedMedia");
        File file1 = new File(CommonDefine.SUPPORTED_MEDIA);
        File file2 = new File(CommonDefine.SAVE_SUPPORTED_MEDIA);
        File folder = new File(CommonDefine.SUPPORT_MEDIA_FOLDER);

        try {
            if (!file1.exists()) {
                EPLog.w("updateSupportedMediaFile", file1.getName() + " not exist");
                return false;
            }
            epson.print.Util.Utils utils = new epson.print.Util.Utils();
            utils.createTempFolder(CommonDefine.SUPPORT_MEDIA_FOLDER);
            Utils.copyFile(file1, file2);
        } catch (Exception e) {
            EPLog.w("saveSupportedMediaFile", "failure " + e.getMessage());
            return false;
        }

        file1 = new File(CommonDefine.AREA_INFO);
        file2 = new File(CommonDefine.SAVE_AREA_INFO);
        // Only locations 1 and 3 keep area info. For any other location a leftover file is deleted
        // so that it is not restored later.
        switch (printerLocation) {
        case 1:
        case 3:
            try {
                if (!file1.exists()) {
                    EPLog.w("updateSupportedMediaFile", file1.getName() + " not exist");
                    return false;
                }
                epson.print.Util.Utils utils = new epson.print.Util.Utils();
                utils.createTempFolder(CommonDefine.SUPPORT_MEDIA_FOLDER);
                Utils.copyFile(file1, file2);
            } catch (Exception e) {
                EPLog.w("saveSupportedMediaFile", "failure " + e.getMessage());
                return false;
            }
            break;
        default:
            EPLog.i(TAG, "delete AreaInfo");
            if (file1 != null && file1.exists()) {
                file1.delete();
            }
            if (file2 != null && file2.exists()) {
                file2.delete();
            }
            break;
        }

        return true;
    }

    /**
     * Commits every choice: it marks the settings as saved, makes the chosen printer current,
     * stores all option values and size-type pairs, saves the media file, updates the auto-connect
     * SSID and commits the printer lists.
     */
    private void saveChanged() {
        SharedPreferences settings = getSharedPreferences("PrintSetting", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The PrintSettingSaved flag is stored as 1 before anything else is written.
        editor.putInt("PrintSettingSaved", 1);
        editor.commit();

        // save original printer info
        MyPrinter printerInfo = new MyPrinter(printerDeviceId, printerIp, printerId, printerSerialNo,
                printerEmailAddress, printerLocation);
        // The language must be set before setCurPrinter, so that the next loadConfig reads it.
        printerInfo.setLang(lang);
        printerInfo.setCurPrinter(this);

        @SuppressWarnings("static-access")
        CameraPrintSetting printsettings = new CameraPrintSetting(this,
                (isDocumentSetting ? CameraPrintSetting.Kind.document : CameraPrintSetting.Kind.photo));
        // save each value
        printsettings.paperSizeValue = paperSize;
        printsettings.paperTypeValue = paperType;
        printsettings.layoutValue = layout;
        printsettings.qualityValue = quality;
        printsettings.paperSourceValue = paperSource;
        printsettings.colorValue = color;
        printsettings.duplexValue = duplex;
        printsettings.feedDirectionValue = feedDirection;
        printsettings.copiesValue = copiesValue;
        printsettings.brightnessValue = brightnessValue;
        printsettings.contrastValue = contrastValue;
        printsettings.saturationValue = saturationValue;
        // Only the value that fits the kind is written: page range for documents, print date for
        // photos.
        if (isDocumentSetting) {
            printsettings.printAll = printAll;
            printsettings.startValue = startValue;
            printsettings.endValue = endValue;
        } else {
            printsettings.printdate = printdate;
        }

        printsettings.saveSettings();
        printsettings.savePaperSizeTypePear((MediaInfo.PaperSizeType) mPaperSizeType);

        saveSupportedMediaFile();
        // autoConnectSsid becomes non-empty only with a search result, which also sets printer, so
        // printer is set whenever getName is called here.
        if (autoConnectSsid != null) {
            if (autoConnectSsid.length() > 0) {
                WiFiDirectManager.setAutoConnectSSID(this, autoConnectSsid, "printer", printer.getName());
            } else {
                WiFiDirectManager.clearAutoConnectSSID(this, "printer");
            }
        }

        // Keeps the IP and remote printer list changes made while this screen was open.
        // onBackPressed rolls them back instead.
        EPPrinterManager printerManager = new EPPrinterManager(mContext);
        if (printerManager != null) {
            printerManager.commitIPPrinterInfo();
            printerManager.commitRemotePrinterInfo();
        }
    }

    /**
     * The service is released before the pair table is freed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindEpsonService();

        EPLog.i("SettingScr", "onDestroy");
        mPaperSizeType.destructor();
    }

    /**
     * Binds only when no connection is held. mEpsonService is set later, in onServiceConnected,
     * and not here.
     */
    private void bindEpsonService() {
        EPLog.v("SettingScr", "bindEpsonService");
        if (mEpsonService == null) {
            bindService(new Intent(this, EpsonService.class), mEpsonConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The callback is removed before unbinding, and the field is cleared so that handler steps
     * wait for a new connection.
     */
    private void unbindEpsonService() {
        EPLog.v("SettingScr", "unbindEpsonService");
        if (mEpsonService != null) {
            try {
                mEpsonService.unregisterCallback(mCallback);
                unbindService(mEpsonConnection);
                mEpsonService = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Button OnClickListener
    @Override
    public void onClick(View v) {
        // DO NOT PROCESS UNTIL LOADING COMPLETE
        if (progressGetOption.getVisibility() == ProgressBar.GONE) {
            // Any accepted tap first stops a printer search that is still running.
            if (mEpsonService != null) {
                try {
                    mEpsonService.cancelSearchPrinter();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            switch (v.getId()) {
            // Saves before finishing and returns the caller's own intent with SETTING_DONE.
            case R.id.save_button:
                saveChanged();
                Intent outIntent = getIntent();
                this.setResult(SETTING_DONE, outIntent);
                this.finish();
                break;
            case R.id.cancel_button:
                // Cancel uses the Back path, so the media files and printer lists are restored.
                onBackPressed();
                break;

            case R.id.printer:
                // The service is released while the search screen is open. onActivityResult binds
                // it again when that screen returns.
                unbindEpsonService();
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        // The row stays unclickable until the search screen is launched, so a
                        // second tap cannot start another launch.
                        findViewById(R.id.printer).setClickable(false);
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The Wi-Fi Direct calls run in doInBackground, off the UI thread, before
                        // the search screen is shown.
                        WiFiDirectManager.disableSimpleAP(CameraPrintSettingActivity.this, "printer", printerIp);
                        WiFiDirectManager.disableSimpleAPTemp(CameraPrintSettingActivity.this, autoConnectSsid,
                                printerIp);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        Intent intent = new Intent(CameraPrintSettingActivity.this, CameraPrinterSearchActivity.class);
                        Bundle data = new Bundle();
                        data.putString("PRINTER_ID", printerId);
                        data.putString("PRINTER_IP", printerIp);
                        data.putString("PRINTER_EMAIL_ADDRESS", printerEmailAddress);
                        data.putInt("PRINTER_LOCATION", printerLocation);
                        intent.putExtras(data);
                        CameraPrintSettingActivity.this.startActivityForResult(intent, REQUEST_CODE_PRINTER);
                        findViewById(R.id.printer).setClickable(true);
                    }
                }.execute();
                break;
            // copies
            case R.id.copies_minus_button:
                // The count is lowered and clamped at 1. For example, going from 2 to 1 disables
                // minus, and plus is always enabled again.
                copiesValue--;
                if (copiesValue <= COPIES_MIN) {
                    copiesValue = COPIES_MIN;
                    copiesMinus.setEnabled(false);
                } else {
                    copiesMinus.setEnabled(true);
                }
                copiesPlus.setEnabled(true);
                copies.setText(String.valueOf(copiesValue));
                break;
            case R.id.copies_plus_button:
                // The count is raised and clamped at 30, with the same button handling in reverse.
                copiesValue++;
                if (copiesValue >= COPIES_MAX) {
                    copiesValue = COPIES_MAX;
                    copiesPlus.setEnabled(false);
                } else {
                    copiesPlus.setEnabled(true);
                }
                copiesMinus.setEnabled(true);
                copies.setText(String.valueOf(copiesValue));
                break;
            case R.id.page_range_setting:
                // Sends the current range and sheet count, and the result comes back with
                // REQUEST_CODE_PAGE_RANGE.
                Intent intent = new Intent(this, PageRangeSetting.class);
                intent.putExtra("SHEETS", sheets);
                intent.putExtra("printAll", printAll);
                intent.putExtra("startValue", startValue);
                intent.putExtra("endValue", endValue);
                startActivityForResult(intent, REQUEST_CODE_PAGE_RANGE);
                break;
            case R.id.paper_size:
                launchDetailScreen(paperSize, R.id.paper_size);
                break;
            case R.id.paper_type:
                launchDetailScreen(paperType, R.id.paper_type);
                break;
            case R.id.layout:
                launchDetailScreen(layout, R.id.layout);
                break;
            case R.id.quality:
                launchDetailScreen(quality, R.id.quality);
                break;
            case R.id.paper_source:
                // Passes 128 when only one source is offered, matching the label shown in
                // GET_PAPER_SOURCE.
                int paperSourceTmp = paperSource;
                if (paper_source_info != null && paper_source_info.length <= 1) {
                    paperSourceTmp = 128;
                }
                launchDetailScreen(paperSourceTmp, R.id.paper_source);
                break;
            case R.id.color:
                launchDetailScreen(color, R.id.color);
                break;
            case R.id.duplex:
                launchDetailScreen(duplex, R.id.duplex);
                break;
            case R.id.feed_direction:
                launchDetailScreen(feedDirection, R.id.feed_direction);
                break;
            case R.id.printdate:
                launchDetailScreen(printdate, R.id.printdate);
                break;
            case R.id.brightness_minus_button:
                // Brightness, contrast and saturation follow the copies pattern within -50..50.
                // For example, 49 plus one gives 50 and disables plus.
                brightnessValue--;
                if (brightnessValue <= COLOR_VALUE_MIN) {
                    brightnessValue = COLOR_VALUE_MIN;
                    brightnessMinus.setEnabled(false);
                } else {
                    brightnessMinus.setEnabled(true);
                }
                brightnessPlus.setEnabled(true);
                brightness.setText(String.valueOf(brightnessValue));
                break;
            case R.id.brightness_plus_button:
                brightnessValue++;
                if (brightnessValue >= COLOR_VALUE_MAX) {
                    brightnessValue = COLOR_VALUE_MAX;
                    brightnessPlus.setEnabled(false);
                } else {
                    brightnessPlus.setEnabled(true);
                }
                brightnessMinus.setEnabled(true);
                brightness.setText(String.valueOf(brightnessValue));
                break;
            case R.id.contrast_minus_button:
                contrastValue--;
                if (contrastValue <= COLOR_VALUE_MIN) {
                    contrastValue = COLOR_VALUE_MIN;
                    contrastMinus.setEnabled(false);
                } else {
                    contrastMinus.setEnabled(true);
                }
                contrastPlus.setEnabled(true);
                contrast.setText(String.valueOf(contrastValue));
                break;
            case R.id.contrast_plus_button:
                contrastValue++;
                if (contrastValue >= COLOR_VALUE_MAX) {
                    contrastValue = COLOR_VALUE_MAX;
                    contrastPlus.setEnabled(false);
                } else {
                    contrastPlus.setEnabled(true);
                }
                contrastMinus.setEnabled(true);
                contrast.setText(String.valueOf(contrastValue));
                break;
            case R.id.saturation_minus_button:
                saturationValue--;
                if (saturationValue <= COLOR_VALUE_MIN) {
                    saturationValue = COLOR_VALUE_MIN;
                    saturationMinus.setEnabled(false);
                } else {
                    saturationMinus.setEnabled(true);
                }
                saturationPlus.setEnabled(true);
                saturation.setText(String.valueOf(saturationValue));
                break;
            case R.id.saturation_plus_button:
                saturationValue++;
                if (saturationValue >= COLOR_VALUE_MAX) {
                    saturationValue = COLOR_VALUE_MAX;
                    saturationPlus.setEnabled(false);
                } else {
                    saturationPlus.setEnabled(true);
                }
                saturationMinus.setEnabled(true);
                saturation.setText(String.valueOf(saturationValue));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Opens the detail screen for one option. It passes the row id so the result can be routed,
     * the current value, both indexes and the supported list for that option. Feed direction and
     * print date send no list.
     */
    void launchDetailScreen(int value, int id) {
        Intent intent = new Intent(this, PrinterInfoDetail.class);
        Bundle data = new Bundle();
        data.putInt("ID", id);
        data.putInt("sizeIndex", sizeIndex);
        data.putInt("typeIndex", typeIndex);
        data.putInt("curValue", value);
        data.putBoolean("isDocumentSetting", isDocumentSetting);

        switch (id) {
        case R.id.paper_size:
            data.putIntArray("PAPER_SIZE_INFO", paper_size_info);
            break;
        case R.id.paper_type:
            data.putIntArray("PAPER_TYPE_INFO", paper_type_info);
            break;
        case R.id.layout:
            data.putIntArray("LAYOUT_INFO", layout_info);
            break;
        case R.id.quality:
            data.putIntArray("PRINT_QUALITY_INFO", quality_info);
            break;
        case R.id.paper_source:
            int[] dummy_paper_source_info;
            // A single-source list is sent as [128], so the detail screen offers the same code the
            // label shows.
            if (paper_source_info != null && paper_source_info.length <= 1) {
                dummy_paper_source_info = new int[] { 128 };
            } else {
                dummy_paper_source_info = paper_source_info;
            }
            data.putIntArray("PAPER_SOURCE_INFO", dummy_paper_source_info);
            break;
        case R.id.color:
            data.putIntArray("COLOR_INFO", color_info);
            break;
        case R.id.duplex:
            data.putIntArray("DUPLEX_INFO", duplex_info);
            break;
        default:
            break;
        }
        intent.putExtras(data);
        startActivityForResult(intent, REQUEST_CODE_INFO);
    }

    /**
     * Handles three results: a new printer restarts the whole load, a page range is redrawn, and
     * an option choice is stored and may restart the chain from the step it affects.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EPLog.i(this.getCallingPackage(), "requestCode = " + requestCode + " resultCode = " + resultCode);
        int info;

        if (requestCode == REQUEST_CODE_PRINTER) {
            // Binds again in every case, since the printer row unbinds before the search screen
            // opens.
            bindEpsonService();
            if (resultCode == RESULT_OK) {
                printer = data.getExtras().getParcelable(EXTRA_PRINTER);
                printerName.setText(printer.getName());
                printerDeviceId = printer.getName();
                printerId = printer.getPrinterId();
                printerIp = printer.getIp();
                printerSerialNo = printer.getSerialNo();
                printerEmailAddress = printer.getEmailAddress();
                printerLocation = printer.getLocation();
                EPPrinterManager manager = new EPPrinterManager(this);
                EPPrinterInfo printerInfo = null;
                // Locations 2 and 3 may have a user-defined name saved with the printer manager,
                // which replaces the shown name.
                switch (printerLocation) {
                case 2:
                    printerInfo = manager.loadRemotePrinterInfo(printerEmailAddress);
                    if (printerInfo != null && printerInfo.userDefName != null && printerInfo.userDefName.length() > 0) {
                        printerName.setText(printerInfo.userDefName);
                    }
                    break;
                case 3:
                    printerInfo = manager.loadIpPrinterInfo(printerId);
                    if (printerInfo != null && printerInfo.userDefName != null && printerInfo.userDefName.length() > 0) {
                        printerName.setText(printerInfo.userDefName);
                    }
                    break;
                default:
                    break;
                }
                // Null, empty or an SSID; saveChanged treats each one differently.
                autoConnectSsid = data.getExtras().getString(EXTRA_SIMPLEAP);

                Utils.savePref(getApplicationContext(), "PrintSetting", "RE_SEARCH", true);
                undoFlag = false;
                // The new printer is probed after 100 ms. If binding is still under way, the step
                // keeps waiting.
                mHandler.sendEmptyMessageDelayed(PROBE_PRINTER, 100);
            } else {
                // When the search is cancelled and the current location 2 or 3 printer can no
                // longer be loaded from the printer manager, the screen forgets it.
                boolean bResetSetting = false;
                EPPrinterManager manager = new EPPrinterManager(this);
                switch (printerLocation) {
                case 2:
                    EPPrinterInfo info2 = manager.loadRemotePrinterInfo(printerEmailAddress);
                    if (info2 == null) {
                        bResetSetting = true;
                    }
                    break;
                case 3:
                    EPPrinterInfo info1 = manager.loadIpPrinterInfo(printerId);
                    if (info1 == null) {
                        bResetSetting = true;
                    }
                    break;
                default:
                    break;
                }
                if (bResetSetting) {
                    resetSettings();
                }
            }
        } else if (requestCode == REQUEST_CODE_PAGE_RANGE) {
            if (resultCode == RESULT_OK) {
                printAll = data.getExtras().getBoolean("printAll");
                startValue = data.getExtras().getInt("startValue");
                endValue = data.getExtras().getInt("endValue");
                // Redraws "start..end" by running GET_ADVANCED, which also unlocks the screen and
                // rolls the media files by undoFlag.
                mHandler.sendEmptyMessage(GET_ADVANCED);
            }
        } else if (requestCode == REQUEST_CODE_INFO) {
            if (resultCode == RESULT_OK) {
                info = data.getExtras().getInt("curValue");
                int id = data.getExtras().getInt("ID");
                switch (id) {
                case R.id.paper_size:
                    // A new size takes the type last paired with it. The chain then reruns from
                    // GET_PAPER_TYPE, so the type, layout and later options are checked against
                    // the new size.
                    sizeIndex = data.getExtras().getInt("INDEX");
                    // mediatype table look up
                    mLookupTable = new MediaInfo.PaperSize();
                    paperSizeInfo.setText(getString(mLookupTable.getStringId(info)));
                    mLookupTable.destructor();
                    paperSize = info;
                    paperType = mPaperSizeType.getID(paperSize);
                    undoFlag = false;
                    mHandler.sendEmptyMessage(GET_PAPER_TYPE);
                    break;
                case R.id.paper_type:
                    // The new pair is recorded, and the chain reruns from GET_LAYOUT, since
                    // layouts and later options depend on the type index.
                    typeIndex = data.getExtras().getInt("INDEX");
                    // mediatype table look up
                    mLookupTable = new MediaInfo.PaperType();
                    paperTypeInfo.setText(getString(mLookupTable.getStringId(info)));
                    mLookupTable.destructor();
                    paperType = info;
                    mPaperSizeType.putID(paperSize, paperType);
                    undoFlag = false;
                    mHandler.sendEmptyMessage(GET_LAYOUT);
                    break;
                case R.id.layout:
                    // mediatype table look up
                    mLookupTable = new MediaInfo.Layout();
                    layoutInfo.setText(getString(mLookupTable.getStringId(info)));
                    mLookupTable.destructor();
                    layout = info;
                    break;
                case R.id.quality:
                    // mediatype table look up
                    mLookupTable = new MediaInfo.Quality();
                    qualityInfo.setText(getString(mLookupTable.getStringId(info)));
                    mLookupTable.destructor();
                    quality = info;
                    break;
                case R.id.paper_source:
                    // mediatype table look up
                    mLookupTable = new MediaInfo.PaperSource();
                    paperSourceInfo.setText(getString(mLookupTable.getStringId(info)));
                    mLookupTable.destructor();
                    // The code is stored only when there was a real choice. With a single source,
                    // the 128 shown is not saved. Duplex is then recomputed, because source 16
                    // removes duplex.
                    if (paper_source_info != null && paper_source_info.length > 1) {
                        paperSource = info;
                    }
                    undoFlag = false;
                    mHandler.sendEmptyMessage(GET_DUPLEX);
                    break;
                case R.id.color:
                    // mediatype table look up
                    mLookupTable = new MediaInfo.Color();
                    colorInfo.setText(getString(mLookupTable.getStringId(info)));
                    mLookupTable.destructor();
                    color = info;
                    break;
                case R.id.duplex:
                    // mediatype table look up
                    mLookupTable = new MediaInfo.Duplex();
                    duplexInfo.setText(getString(mLookupTable.getStringId(info)));
                    mLookupTable.destructor();
                    duplex = info;
                    break;
                case R.id.feed_direction:
                    // mediatype table look up
                    mLookupTable = new MediaInfo.FeedDirection();
                    feedDirectionInfo.setText(getString(mLookupTable.getStringId(info)));
                    mLookupTable.destructor();
                    feedDirection = info;
                    break;
                case R.id.printdate:
                    // mediatype table look up
                    mLookupTable = new MediaInfo.PrintDate();
                    printDateInfo.setText(getString(mLookupTable.getStringId(info)));
                    mLookupTable.destructor();
                    printdate = info;
                    break;
                default:
                    break;
                }
            }
        }
        // Keeps the location icon hidden after any result.
        updatePrinterIcon();
    }

    // to update setting view
    void updateSettingView() {
        // page range
        if (isDocumentSetting && !mCameraCopy) {
            // For document settings, location 2 shows the page range only when the preview is
            // enabled, and then makes it unclickable if PRINTAREA was set. Other locations always
            // show it and allow taps.
            if (printerLocation == 2) {
                if (!enableShowPreview) {
                    setVisibilityPageRange(false);
                } else {
                    if (disablePrintArea) {
                        setVisibilityPageRange(true);
                        setClickablePageRange(false);
                    } else {
                        setVisibilityPageRange(true);
                        setClickablePageRange(true);
                    }
                }
            } else {
                setVisibilityPageRange(true);
                setClickablePageRange(true);
            }
            // A single sheet has no range to choose, so the arrow is hidden.
            if (sheets == 1) {
                ((ImageView) findViewById(R.id.page_range_next_screen_imv)).setVisibility(View.GONE);
            } else {
                ((ImageView) findViewById(R.id.page_range_next_screen_imv)).setVisibility(View.VISIBLE);
            }
        } else {
            // Photo settings, and camera-copy mode, never show the page range.
            setVisibilityPageRange(false);
        }

        // color
        if (color_info != null) {
            // The colour arrow is shown only for more than one colour code. Without a list, for
            // example before any load, it is hidden.
            if (color_info.length <= 1) {
                ((ImageView) findViewById(R.id.color_next_screen_imv)).setVisibility(View.GONE);
            } else {
                ((ImageView) findViewById(R.id.color_next_screen_imv)).setVisibility(View.VISIBLE);
            }
        } else {
            ((ImageView) findViewById(R.id.color_next_screen_imv)).setVisibility(View.GONE);
        }

        // duplex
        if (duplex_info != null && !mCameraCopy) {
            // The duplex row appears only outside camera-copy mode and only when GET_DUPLEX
            // offered more than one code.
            if (duplex_info.length <= 1) {
                findViewById(R.id.duplex_view).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.duplex)).setVisibility(View.GONE);
            } else {
                findViewById(R.id.duplex_view).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.duplex)).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.duplex_view).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.duplex)).setVisibility(View.GONE);
        }

        // feed direction
        switch (lang) {
        // Feed direction is shown only for language 2 or 3, and not in camera-copy mode.
        case 2:
        case 3:
            if (mCameraCopy) {
                findViewById(R.id.feed_direction_view).setVisibility(View.GONE);
                findViewById(R.id.feed_direction).setVisibility(View.GONE);
            } else {
                findViewById(R.id.feed_direction_view).setVisibility(View.VISIBLE);
                findViewById(R.id.feed_direction).setVisibility(View.VISIBLE);
            }
            break;
        default:
            findViewById(R.id.feed_direction_view).setVisibility(View.GONE);
            findViewById(R.id.feed_direction).setVisibility(View.GONE);
            break;
        }

        // print date
        if (!isDocumentSetting && printerLocation != 2 && !mCameraCopy) {
            // Print date is shown only for photo settings of a printer other than location 2,
            // outside camera-copy mode.
            findViewById(R.id.printdate).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.printdate).setVisibility(View.GONE);
        }

        // change color
        if (lang == 1 && !mCameraCopy) {
            // Change colour is shown only for language 1 outside camera-copy mode.
            findViewById(R.id.changecolor).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.changecolor).setVisibility(View.GONE);
        }

    }

    /**
     * Shows or hides the page range row together with its separator.
     */
    void setVisibilityPageRange(boolean bVisible) {
        findViewById(R.id.page_range_setting).setVisibility(bVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.page_range_separator).setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * A page range that cannot be tapped also hides its arrow and value, leaving only the title.
     */
    void setClickablePageRange(boolean bClickable) {
        findViewById(R.id.page_range_setting).setClickable(bClickable);
        findViewById(R.id.page_range_next_screen_imv).setVisibility(bClickable ? View.VISIBLE : View.GONE);
        findViewById(R.id.page_range_value).setVisibility(bClickable ? View.VISIBLE : View.GONE);
    }

    /**
     * Forgets the printer and all supported lists, so rows lose their arrows and Done stores an
     * empty printer. Setting autoConnectSsid to empty makes Done clear the auto-connect entry.
     */
    void resetSettings() {
        printerDeviceId = null;
        printerId = null;
        printerEmailAddress = null;
        printerIp = null;
        printerLocation = 0;
        info = null;
        paper_source_info = null;
        color_info = null;
        paper_size_info = null;
        paper_type_info = null;
        layout_info = null;
        quality_info = null;
        duplex_info = null;
        autoConnectSsid = "";

        printerName.setText(getString(R.string.str_lbl_title_scan));
        ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.GONE);
        updateSettingView();
        setScreenState(true);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity. The cleanup below still runs in this call.
        super.onBackPressed();

        if (mEpsonService != null) {
            try {
                mEpsonService.cancelSearchPrinter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Puts the saved media file back over the working and previous copies, dropping any data
        // read on this screen. The result is ignored.
        loadSupportedMediaFile();

        EPPrinterManager printerManager = new EPPrinterManager(mContext);
        if (printerManager != null) {
            // Undoes printer list edits that were not committed by saveChanged.
            printerManager.rollbackRemotePrinterInfo();
            printerManager.rollbackIPPrinterInfo();
        }

    }

    /**
     * Shows the progress bar and blocks the option rows while loading, and does the reverse when
     * done. onClick relies on the progress bar's visibility to ignore taps.
     */
    private void setScreenState(Boolean isNotLoading) {
        if (isNotLoading) // COMPLETE
        {
            progressGetOption.setVisibility(ProgressBar.GONE);
        } else // LOADING
        {
            progressGetOption.setVisibility(ProgressBar.VISIBLE);
        }
        findViewById(R.id.printer).setClickable(isNotLoading);
        findViewById(R.id.paper_size).setClickable(isNotLoading);
        findViewById(R.id.paper_type).setClickable(isNotLoading);
        findViewById(R.id.layout).setClickable(isNotLoading);
        findViewById(R.id.quality).setClickable(isNotLoading);
        findViewById(R.id.paper_source).setClickable(isNotLoading);
        findViewById(R.id.color).setClickable(isNotLoading);
        findViewById(R.id.duplex).setClickable(isNotLoading);
        findViewById(R.id.feed_direction).setClickable(isNotLoading);
        findViewById(R.id.printdate).setClickable(isNotLoading);
    }

    /**
     * The dialog cannot be dismissed without OK, which unlocks the screen. The previous media file
     * is copied back over the working one as soon as the dialog is shown.
     */
    public void showErrorDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(title)
                .setMessage(message)
                .setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setScreenState(true);
                        dialog.cancel();
                    }
                }).create();
        alertDialog.show();
        updateSupportedMediaFile(true);

    }

    /**
     * Service callbacks arrive through the binder rather than the handler, so they only set fields
     * and post to mHandler, which does the UI work.
     */
    private final IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {
        @Override
        public void onNotifyPage(int percent) throws RemoteException {
        }

        @Override
        public void onNotifyEndJob(int status) throws RemoteException {
        }

        @Override
        public void onNotifyContinueable(int code) throws RemoteException {
            EPLog.i("IEpsonServiceCallback", "onNotifyContinueable code = " + code);
            // Only a zero code starts the supported-media read. Language is read from the service
            // first, so GET_ADVANCED can pick the feed direction.
            if (code == EPS_ERR_NONE) {
                isInfoAvai = true;
                lang = getPrinterLang();
                undoFlag = false;
                mHandler.sendEmptyMessage(GET_SUPPORTED_MEDIA);
            }
        }

        @Override
        public void onNotifyError(int printerStatus, int errorCode, boolean isContinueable) throws RemoteException {
            EPLog.i("IEpsonServiceCallback", "onNotifyError errorCode = " + errorCode);
            // Any error report still starts the supported-media read, which shows its own dialog
            // if the printer cannot be read.
            isInfoAvai = true;
            lang = getPrinterLang();
            undoFlag = false;
            mHandler.sendEmptyMessage(GET_SUPPORTED_MEDIA);
        }

        @Override
        public void onFindPrinterResult(String printerName, String printerIp, String printerId, String printerSerialNo)
                throws RemoteException {
            // Only the IP is kept from a search hit. It is used by later searches and the Wi-Fi
            // Direct calls.
            CameraPrintSettingActivity.this.printerIp = printerIp;
        }

        @Override
        public void onGetStatusState() throws RemoteException {
        }

        @Override
        public void onGetInkState() throws RemoteException {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        EPLog.e("SettingScr", "onResume()");
        // Reloads only for a location 1 printer with the retry flag set, using the same
        // saved-file-or-probe choice as onCreate.
        if (printerId != null && printerLocation == 1 && isRetryAfterConnectSimpleAp) {
            undoFlag = false;
            if (loadSupportedMediaFile()) {
                mHandler.sendEmptyMessage(GET_PAPER_SIZE);
            } else {
                mHandler.sendEmptyMessage(PROBE_PRINTER);
            }
        }
    }

    @Override
    protected void onPause() {
        EPLog.d("SettingScr", "onPause");
        super.onPause();
        // Both the persistent and the temporary simple AP settings for this printer are turned off
        // whenever the screen is paused.
        WiFiDirectManager.disableSimpleAP(this, "printer", printerIp);
        WiFiDirectManager.disableSimpleAPTemp(this, autoConnectSsid, printerIp);
    }

    /**
     * Returns the printer language from the service, or 1 for location 2, when the service is not
     * bound, or when the call throws.
     */
    int getPrinterLang() {
        int tmpLang = 1;

        if (printerLocation != 2 && mEpsonService != null) {
            try {
                tmpLang = mEpsonService.getLang();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        EPLog.d(TAG, "getPrinterLang called : ret = " + tmpLang);

        return tmpLang;
    }

}
