/*
 * Binds to EpsonService in onCreate. Once connected it registers mCallback and starts an open
 * search. Each hit travels from the binder thread through mHandler into mLocalPrinters, while a
 * CHECK_SEARCH message polls once a second until the service stops searching. mShown points at one
 * of two lists; the tab buttons switch it and the adapter, updateScreen and the click handlers all
 * read it. Choosing a row, or getting a printer back from the IP setting screen, ends the search
 * and returns the printer to the caller.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.iprint.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.cameracopy.R;

import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;
import epson.print.screen.ActivityIpPrinterSetting;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;

import java.util.ArrayList;

/**
 * Printer selection. The local tab searches the network through the print service and lists each
 * printer as the service reports it; the IP tab lists the caller's IP printer and adds or edits IP
 * printers (ActivityIpPrinterSetting). The chosen printer goes back as RESULT_OK with "myprinter"
 * (MyPrinter) and "simpleap" (the printer's Simple AP SSID when connected through it, else empty).
 * Back cancels the search and returns RESULT_CANCELED.
 */
public class CameraPrinterSearchActivity extends Activity {

    private static final String TAG = "PrinterSearch";

    private static final String EXTRA_PRINTER = "myprinter";
    private static final String EXTRA_SIMPLEAP = "simpleap";

    /**
     * One request code covers both adding an IP printer and editing one.
     */
    private static final int REQUEST_CODE_IP_PRINTER = 1;

    /**
     * Message codes for mHandler: a search hit, and a poll of the search state.
     */
    private static final int FOUND_PRINTER = 1;
    private static final int CHECK_SEARCH = 2;
    /**
     * Milliseconds between polls of isSearchingPrinter.
     */
    private static final int CHECK_SEARCH_INTERVAL = 1000;

    /**
     * Location values stored in MyPrinter and compared with the caller's PRINTER_LOCATION extra.
     */
    private static final int LOCATION_LOCAL = 1;
    private static final int LOCATION_IP = 3;

    /**
     * These come from the caller's extras and are used only to preload the IP tab and pick the
     * starting tab.
     */
    private String printerId;
    private int printerLocation;

    private final ArrayList<MyPrinter> mLocalPrinters = new ArrayList<MyPrinter>();
    private final ArrayList<MyPrinter> mIpPrinters = new ArrayList<MyPrinter>();
    /**
     * Tabs are told apart by comparing references, so mShown must always be one of these two list
     * objects.
     */
    private ArrayList<MyPrinter> mShown = mLocalPrinters;

    private Button mLocalTab;
    private Button mIpTab;
    private Button mAddButton;
    private TextView mDetail;
    private View mProgress;
    private PrinterAdapter mAdapter;

    /**
     * Null until the binding connects and again after a disconnect.
     */
    private IEpsonService mEpsonService = null;
    /**
     * Goes true in startSearch. It goes false when a poll finds the search over, or when
     * cancelSearch runs.
     */
    private boolean bSearching = false;

    private final ServiceConnection mEpsonConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mEpsonService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mEpsonService = IEpsonService.Stub.asInterface(service);
            if (mEpsonService != null) {
                try {
                    // The callback is registered before the search starts, so no early hit is
                    // lost.
                    mEpsonService.registerCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The search starts only once the service is bound, so every start of this screen
                // begins a new one.
                startSearch();
            }
        }
    };

    /**
     * Search hits arrive on the service's search thread; they are handed to the UI thread in
     * report order, which is the index order setCurPrinter expects.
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
        }

        @Override
        public void onNotifyError(int printerStatus, int errorCode, boolean isContinueable) throws RemoteException {
        }

        @Override
        public void onFindPrinterResult(String name, String ip, String id, String serialNo) throws RemoteException {
            EPLog.i(TAG, "onFindPrinterResult " + name + " " + ip);
            // The printer is built here as a local printer. The list itself is changed only on the
            // UI thread, through the handler.
            mHandler.sendMessage(mHandler.obtainMessage(FOUND_PRINTER,
                    new MyPrinter(name, ip, id, serialNo, null, LOCATION_LOCAL)));
        }

        @Override
        public void onGetStatusState() throws RemoteException {
        }

        @Override
        public void onGetInkState() throws RemoteException {
        }
    };

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case FOUND_PRINTER:
                // A hit that comes while the IP tab is shown still goes into the local list and
                // appears when the user switches back.
                mLocalPrinters.add((MyPrinter) msg.obj);
                mAdapter.notifyDataSetChanged();
                break;
            case CHECK_SEARCH:
                // The service sends no end-of-search notice: it is polled.
                try {
                    if (mEpsonService != null && mEpsonService.isSearchingPrinter()) {
                        // While the service is still searching, one new poll is posted, so at most
                        // one CHECK_SEARCH is ever pending.
                        mHandler.sendEmptyMessageDelayed(CHECK_SEARCH, CHECK_SEARCH_INTERVAL);
                        break;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // This is reached when the search has ended, the service is gone, or the remote
                // call failed; each case ends the searching state.
                bSearching = false;
                updateScreen();
                break;
            default:
                break;
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_printer_scr_title);

        Bundle extras = getIntent().getExtras();
        // Without extras, printerLocation stays 0: the local tab is shown and the IP list stays
        // empty.
        if (extras != null) {
            printerId = extras.getString("PRINTER_ID");
            printerLocation = extras.getInt("PRINTER_LOCATION");
        }

        mLocalTab = (Button) findViewById(R.id.btn_local);
        mIpTab = (Button) findViewById(R.id.btn_ip);
        mAddButton = (Button) findViewById(R.id.function_button);
        mDetail = (TextView) findViewById(R.id.detail);
        mProgress = findViewById(R.id.progress_bar);
        ListView list = (ListView) findViewById(R.id.listview);
        mAdapter = new PrinterAdapter();
        list.setAdapter(mAdapter);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mLocalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShown = mLocalPrinters;
                updateScreen();
            }
        });
        mIpTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShown = mIpPrinters;
                updateScreen();
            }
        });
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CameraPrinterSearchActivity.this, ActivityIpPrinterSetting.class),
                        REQUEST_CODE_IP_PRINTER);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPrinter(position);
            }
        });
        // A long press on an IP printer opens it for editing.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mShown != mIpPrinters) {
                    // On the local tab the long press is not consumed and nothing opens.
                    return false;
                }
                Intent intent = new Intent(CameraPrinterSearchActivity.this, ActivityIpPrinterSetting.class);
                // PRINTER_KEY names the IP printer to edit. The add button starts the same screen
                // without it.
                intent.putExtra("PRINTER_KEY", mIpPrinters.get(position).getPrinterId());
                startActivityForResult(intent, REQUEST_CODE_IP_PRINTER);
                return true;
            }
        });

        // The IP list and starting tab are set, and the screen drawn, before binding. The search
        // then starts asynchronously in onServiceConnected.
        loadIpPrinters();
        if (printerLocation == LOCATION_IP) {
            mShown = mIpPrinters;
        }
        updateScreen();

        // BIND_AUTO_CREATE creates the service if it is not running yet.
        bindService(new Intent(this, EpsonService.class), mEpsonConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The IP tab shows the caller's printer when it is a registered IP printer.
     */
    private void loadIpPrinters() {
        // The list is cleared first, so a reload after the setting screen does not add the printer
        // twice.
        mIpPrinters.clear();
        if (printerLocation == LOCATION_IP && printerId != null) {
            EPPrinterInfo info = new EPPrinterManager(this).loadIpPrinterInfo(printerId);
            if (info != null) {
                mIpPrinters.add(new MyPrinter(info.printerName, info.printerIP, info.printerID,
                        info.printerSerialNo, null, LOCATION_IP));
            }
        }
    }

    private void startSearch() {
        try {
            // No target: an open search of the network.
            mEpsonService.searchPrinters(null, null, 1);
            bSearching = true;
            // The first poll comes one interval after the search starts.
            mHandler.sendEmptyMessageDelayed(CHECK_SEARCH, CHECK_SEARCH_INTERVAL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // This also runs when searchPrinters threw, and then shows the not-searching state.
        updateScreen();
    }

    private void cancelSearch() {
        // The pending poll is removed, so it cannot repost itself or redraw after a cancel.
        mHandler.removeMessages(CHECK_SEARCH);
        bSearching = false;
        // This can run before the binding connects, for example on an early back press; then only
        // local state changes.
        if (mEpsonService != null) {
            try {
                mEpsonService.cancelSearchPrinter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateScreen() {
        boolean local = (mShown == mLocalPrinters);
        // The button of the tab being shown is disabled. The add button shows only on the IP tab,
        // and the spinner only on the local tab while searching.
        mLocalTab.setEnabled(!local);
        mIpTab.setEnabled(local);
        mAddButton.setVisibility(local ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(local && bSearching ? View.VISIBLE : View.GONE);
        if (local) {
            // Text order: searching first, then "none" when the search found nothing, then the
            // local description. A finished search with two hits shows str_detailtext_local.
            mDetail.setText(bSearching ? R.string.searching_text
                    : mLocalPrinters.isEmpty() ? R.string.str_printer_search_result_none
                    : R.string.str_detailtext_local);
        } else {
            mDetail.setText(R.string.str_detailtext_ip);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void selectPrinter(int position) {
        // The position is an index into mShown, the same list the adapter draws.
        MyPrinter printer = mShown.get(position);
        if (printer.getLocation() == LOCATION_LOCAL) {
            try {
                // Cancels the search and makes the printer at this report index current.
                mEpsonService.setCurPrinter(position);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // For an IP printer the search is ended here, because setCurPrinter is not called.
            cancelSearch();
        }
        returnPrinter(printer);
    }

    private void returnPrinter(MyPrinter printer) {
        String simpleAp = "";
        // A Simple AP SSID is sent only for a local printer while the phone is on a Simple AP. In
        // every other case the extra is an empty string.
        if (printer.getLocation() == LOCATION_LOCAL && WiFiDirectManager.isSimpleAP(this)) {
            simpleAp = WiFiDirectManager.getCurSSID(this);
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_PRINTER, printer);
        data.putExtra(EXTRA_SIMPLEAP, simpleAp);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_IP_PRINTER) {
            if (resultCode == RESULT_OK) {
                // The printer just registered (or edited) is the one chosen.
                Bundle b = data.getExtras();
                cancelSearch();
                returnPrinter(new MyPrinter(b.getString("PRINTER_NAME"), b.getString("PRINTER_IP"),
                        b.getString("PRINTER_ID"), b.getString("PRINTER_SERIAL_NO"), null, LOCATION_IP));
            } else {
                // On any other result, the IP list is read again from the stored printer info and
                // redrawn.
                loadIpPrinters();
                updateScreen();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The search is cancelled before finishing, so the service stops searching for this
        // screen.
        cancelSearch();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The order is: cancel the search, unregister the callback while the binding is still
        // live, then unbind.
        cancelSearch();
        if (mEpsonService != null) {
            try {
                mEpsonService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Always unbound here, matching the bindService call in onCreate.
        unbindService(mEpsonConnection);
        super.onDestroy();
    }

    /**
     * One row per printer: name (the user's name for IP printers) and address.
     */
    private class PrinterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count follows mShown, so a tab switch followed by notifyDataSetChanged swaps the
            // whole list.
            return mShown.size();
        }

        @Override
        public Object getItem(int position) {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // A recycled row is reused. A new one is inflated from the two-line platform
                // layout, with text1 for the name and text2 for the address.
                row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            MyPrinter printer = mShown.get(position);
            String name = printer.getName();
            if (printer.getLocation() == LOCATION_IP) {
                // IP printers show the name the user gave them in place of the reported name.
                name = printer.getUserDefName(CameraPrinterSearchActivity.this);
            }
            ((TextView) row.findViewById(android.R.id.text1)).setText(name);
            ((TextView) row.findViewById(android.R.id.text2)).setText(printer.getIp());
            return row;
        }
    }
}
