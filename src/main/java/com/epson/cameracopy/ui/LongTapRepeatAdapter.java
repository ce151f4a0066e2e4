/*
 * Makes a held view click repeatedly. Once the view has been held for the system long-press
 * timeout, this posted Runnable calls performClick and reposts itself every REPEAT_INTERVAL ms. A
 * short tap is left to the view's normal click handling.
 */
package com.epson.cameracopy.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Makes a button repeat its click while it is held: after the long-press time the click is
 * performed, and then again at a fixed interval until the finger is lifted. The click listener
 * itself is set by the caller.
 */
public class LongTapRepeatAdapter implements View.OnTouchListener, Runnable {

    /**
     * Milliseconds between repeated clicks.
     */
    private static final int REPEAT_INTERVAL = 100;

    private final View mView;
    private boolean mRepeated;

    private LongTapRepeatAdapter(View view) {
        mView = view;
    }

    public static void bless(View view) {
        view.setOnTouchListener(new LongTapRepeatAdapter(view));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mRepeated = false;
                // A pending run is removed first, so a new press never leaves two repeat chains.
                mView.removeCallbacks(this);
                mView.postDelayed(this, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mView.removeCallbacks(this);
                if (mRepeated) {
                    // the held button has already clicked: the release adds no further click
                    mView.setPressed(false);
                    return true;
                }
                break;
        }
        // Returning false lets the view handle the event itself, including the click on a short
        // tap.
        return false;
    }

    @Override
    public void run() {
        // A disabled view ends the chain, since nothing is posted again.
        if (mView.isEnabled()) {
            mRepeated = true;
            mView.performClick();
            mView.postDelayed(this, REPEAT_INTERVAL);
        }
    }
}
