/*
 * Runs one network printer search on a background thread and reports its outcome to the caller's
 * handler at most once. The search library calls back through mFoundHandler on the main thread;
 * the first found message sets mFound and is forwarded. onPostExecute, also on the main thread,
 * posts idNotFound only when mFound is still false. cancel stops the library search and marks the
 * task cancelled, so neither message is posted after it.
 */
package com.epson.iprint.wifidirect;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import epson.maintain.MaintainPrinter;
import epson.maintain.escprLib;

/**
 * Searches the network just joined for a printer. The first printer found is posted to the
 * handler (what = idFound, data {"name", "ip", "id", "serial_no"} as the search library gives it);
 * if the search ends without one, idNotFound is posted.
 */
public class FindPrinterTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "FindPrinterTask";

    /** what of a printer found by the search library (escprLib.findPrinterCB). */
    private static final int FOUND_PRINTER = 3;

    private final Handler mHandler;
    private final int mTimeout;
    private final int mIdFound;
    private final int mIdNotFound;
    private final MaintainPrinter mPrinter = new MaintainPrinter();
    /**
     * Set and read only on the main thread by mFoundHandler and onPostExecute; it keeps any later
     * found printers from being forwarded.
     */
    private volatile boolean mFound = false;

    /** Receives the search library's messages on the main thread and hands the first one on. */
    private final Handler mFoundHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FOUND_PRINTER && !mFound && !isCancelled()) {
                mFound = true;
                Message found = mHandler.obtainMessage(mIdFound);
                found.setData(msg.getData());
                mHandler.sendMessage(found);
            }
        }
    };

    /** timeout in seconds. */
    public FindPrinterTask(Handler handler, int timeout, int idFound, int idNotFound) {
        mHandler = handler;
        mTimeout = timeout;
        mIdFound = idFound;
        mIdNotFound = idNotFound;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        mPrinter.getMEscpLib().setHanlder(mFoundHandler);
        int ret = mPrinter.doInitDriver(escprLib.EPS_PROTOCOL_NET);
        // EPS_ERR_LIB_INTIALIZED means the driver was already running, and the search can still
        // use it. Any other error ends the task before searching, and onPostExecute then reports
        // idNotFound.
        if (ret != escprLib.EPS_ERR_NONE && ret != escprLib.EPS_ERR_LIB_INTIALIZED) {
            EPLog.e(TAG, "doInitDriver error: " + ret);
            return ret;
        }
        // The driver is released only if this search started it.
        boolean release = (ret == escprLib.EPS_ERR_NONE);
        // mTimeout is passed on in seconds, as the constructor takes it.
        ret = mPrinter.doFindPrinter(escprLib.EPS_PROTOCOL_NET, mTimeout);
        mPrinter.getMEscpLib().setSearchStt(false);
        if (release) {
            mPrinter.doReleaseDriver();
        }
        EPLog.d(TAG, "doFindPrinter ret = " + ret);
        return ret;
    }

    @Override
    protected void onPostExecute(Integer ret) {
        // The found message, if any, was queued before this result.
        if (!mFound) {
            // The return code is not looked at: a driver error, a search failure and a search with
            // no printer all end here as idNotFound.
            mHandler.sendEmptyMessage(mIdNotFound);
        }
    }

    /** Stops the search; nothing more is posted. */
    public void cancel() {
        // cancel(false) does not interrupt the worker. With the task cancelled, AsyncTask skips
        // onPostExecute and mFoundHandler drops further found messages.
        cancel(false);
        mPrinter.doCancelFindPrinter();
    }
}
