/*
 * Starts and stops the camera from three inputs: enable and disable calls, surface callbacks, and
 * the view's visibility. checkCurrentState turns them into a STARTED or STOPPED state and runs the
 * exit and enter steps on each change. Subclasses provide connectCamera and disconnectCamera. They
 * call deliverAndDrawFrame from their own thread for each frame, which runs it through the
 * listener and draws the result through a cached bitmap. All state changes run under mSyncObject.
 */
package com.epson.cameracopy.device;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.epson.mobilephone.cameracopy.R;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Base of the camera preview view: it connects the camera when the view is enabled and its
 * surface exists, hands each frame to the listener and draws the Mat the listener returns.
 */
public abstract class CameraBridgeViewBase extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraBridge";
    private static final int STOPPED = 0;
    private static final int STARTED = 1;

    /**
     * These are values for the camera_id layout attribute. PortraitCameraView picks the front
     * camera only for CAMERA_ID_FRONT; every other value selects the back camera.
     */
    public static final int CAMERA_ID_ANY = -1;
    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;

    /**
     * Changes only inside checkCurrentState, under mSyncObject.
     */
    private int mState = STOPPED;
    /**
     * Reused while frames keep the same size. It is recycled and cleared when the camera stops.
     */
    private Bitmap mCacheBitmap;
    private CvCameraViewListener2 mListener;
    private boolean mSurfaceExist;
    /**
     * A separate lock from the view object, which PortraitCameraView uses as its monitor for
     * handing over frames.
     */
    private final Object mSyncObject = new Object();

    /**
     * connectCamera sets these fields. They hold the turned, portrait frame size, and mScale stays
     * 0 until a camera has started.
     */
    protected int mFrameWidth;
    protected int mFrameHeight;
    protected float mScale = 0;
    protected int mCameraIndex = CAMERA_ID_ANY;
    protected boolean mEnabled;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.CameraBridgeViewBase);
        mCameraIndex = styledAttrs.getInt(R.styleable.CameraBridgeViewBase_camera_id, CAMERA_ID_ANY);
        // The TypedArray is returned to the system once camera_id has been read.
        styledAttrs.recycle();

        // Without this callback the surface events never arrive, and the camera never starts.
        getHolder().addCallback(this);
    }

    public interface CvCameraViewListener2 {
        /**
         * Called when the camera preview has started; frames follow.
         */
        void onCameraViewStarted(int width, int height);

        /**
         * Called when the camera preview has stopped; no frames follow.
         */
        void onCameraViewStopped();

        /**
         * Called for each frame; the returned Mat is drawn on the screen.
         */
        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    /**
     * In PortraitCameraView each call fills and returns a Mat owned by the frame object, so the
     * next call on the same frame overwrites what an earlier call returned.
     */
    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (mSyncObject) {
            // The first surfaceChanged after creation only marks the surface as present.
            if (!mSurfaceExist) {
                mSurfaceExist = true;
                checkCurrentState();
            } else {
                // The surface changed: the camera is restarted for the new size.
                mSurfaceExist = false;
                // Each of these calls makes a full transition: disconnect and report stopped, then
                // connect with the current view size and report started.
                checkCurrentState();
                mSurfaceExist = true;
                checkCurrentState();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceChanged follows with the size
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mSyncObject) {
            // Stopping here disconnects the camera and ends the drawing thread before the surface
            // goes away.
            mSurfaceExist = false;
            checkCurrentState();
        }
    }

    /**
     * The camera starts once the surface exists too.
     */
    public void enableView() {
        synchronized (mSyncObject) {
            mEnabled = true;
            checkCurrentState();
        }
    }

    public void disableView() {
        synchronized (mSyncObject) {
            mEnabled = false;
            checkCurrentState();
        }
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        // The listener may be null. Frame delivery and both state reports check for this.
        mListener = listener;
    }

    /**
     * Factor from screen pixels of this view to frame pixels; above 0 once the camera is started.
     */
    public float getScale() {
        return mScale;
    }

    private void checkCurrentState() {
        int targetState;

        // Visibility is read only when this method runs, that is, from an enable, disable or
        // surface call.
        if (mEnabled && mSurfaceExist && getVisibility() == VISIBLE) {
            targetState = STARTED;
        } else {
            targetState = STOPPED;
        }

        // When the target equals the current state nothing happens, so repeated enableView or
        // surfaceChanged calls do not reconnect.
        if (targetState != mState) {
            // The old state is left before the new one is entered, so the camera is released
            // before the listener hears onCameraViewStopped.
            processExitState(mState);
            mState = targetState;
            processEnterState(mState);
        }
    }

    private void processEnterState(int state) {
        switch (state) {
        case STARTED:
            // onEnterStartedState only logs a failed connect. The listener call below follows
            // either way, with the frame size as connectCamera left it.
            onEnterStartedState();
            if (mListener != null) {
                mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
            }
            break;
        case STOPPED:
            if (mListener != null) {
                mListener.onCameraViewStopped();
            }
            break;
        }
    }

    private void processExitState(int state) {
        if (state == STARTED) {
            onExitStartedState();
        }
    }

    private void onEnterStartedState() {
        if (!connectCamera(getWidth(), getHeight())) {
            Log.e(TAG, "camera could not be connected");
        }
    }

    private void onExitStartedState() {
        // The disconnect runs first; in PortraitCameraView it joins the worker that draws into
        // mCacheBitmap, so the bitmap is recycled only after drawing has ended.
        disconnectCamera();
        if (mCacheBitmap != null) {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }
    }

    /**
     * Hands the frame to the listener and draws what it returns, scaled to the view and centred.
     */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified;

        if (mListener != null) {
            modified = mListener.onCameraFrame(frame);
        } else {
            // With no listener, the camera's RGBA frame is drawn as it is.
            modified = frame.rgba();
        }

        if (modified == null) {
            // A null result from the listener skips drawing this frame.
            return;
        }

        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas gives null when the surface is not available, and the frame is then dropped.
        if (canvas != null) {
            // A new bitmap is made only when the Mat size changes, because matToBitmap needs a
            // bitmap of exactly the Mat's size.
            if (mCacheBitmap == null || mCacheBitmap.getWidth() != modified.cols()
                    || mCacheBitmap.getHeight() != modified.rows()) {
                mCacheBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(modified, mCacheBitmap);

            // Clearing the whole canvas removes what earlier frames left outside the drawn area.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // Example: a 480x640 frame at mScale 2.25 on a 1080x1920 canvas is drawn 1080x1440 at
            // left 0, top (1920-1440)/2 = 240.
            int w = (int) (mCacheBitmap.getWidth() * mScale);
            int h = (int) (mCacheBitmap.getHeight() * mScale);
            int left = (canvas.getWidth() - w) / 2;
            int top = (canvas.getHeight() - h) / 2;
            canvas.drawBitmap(mCacheBitmap,
                    new Rect(0, 0, mCacheBitmap.getWidth(), mCacheBitmap.getHeight()),
                    new Rect(left, top, left + w, top + h), null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Opens the camera, sets mFrameWidth, mFrameHeight and mScale and starts the preview.
     * @return false if the camera could not be opened
     */
    protected abstract boolean connectCamera(int width, int height);

    /**
     * Stops the preview and releases the camera.
     */
    protected abstract void disconnectCamera();
}
