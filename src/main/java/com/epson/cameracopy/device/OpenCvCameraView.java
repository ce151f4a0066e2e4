/*
 * Camera preview view that adds autofocus and still capture to a JPEG file. takePicture records
 * the target path and callback, then either captures at once or starts autofocus with
 * mTakePictuerAutofocus set, so onAutoFocus captures when focusing ends. onPictureTaken restarts
 * the preview, writes the bytes, reports success and path once to the stored callback, and clears
 * mPictureTaking. doAutofocus runs a focus on its own and reports through AutoFocusCallBack, but
 * is refused while mPictureTaking or mInAutofocus is set. enableView and cancelAutofocus reset
 * these flags.
 */
package com.epson.cameracopy.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OpenCvCameraView extends PortraitCameraView implements Camera.PictureCallback, 
        Camera.ShutterCallback, Camera.AutoFocusCallback {
    private static final String TAG = "OpenCvCameraView";
    private String mPictureFileName;
    private MyPictureTakeCallback mPictureTakeCallback;
    /**
     * Set from the start of a focus or capture request until onAutoFocus or a reset clears it;
     * while set, doAutofocus refuses requests.
     */
    private boolean mInAutofocus;
    private boolean mPictureTaking;
    private boolean mHasAutoFocus;
    /**
     * Tells onAutoFocus that the focus was started by takePicture and must be followed by a
     * capture.
     */
    private boolean mTakePictuerAutofocus;
    private AutoFocusCallBack mAutoFocusCallBack;
    
    public OpenCvCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without autofocus onAutoFocus is never called, so the capture path branches on this
        // flag.
        mHasAutoFocus = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    public Camera getCamera() {
        return mCamera;
    }
    
    public void setDisplayOriantation(int orientationDegrees) {
    }
    
    /**
     * picturecallback
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Restarting the preview and reinstating this view as preview callback undoes the
        // setPreviewCallback(null) done before capture.
        mCamera.startPreview();
        mCamera.setPreviewCallback(this);
        boolean success = true;
        OutputStream ofs = null;
        try {
            ofs = new FileOutputStream(mPictureFileName);
            ofs.write(data);
        } catch (IOException e) {
            Log.w(TAG, "write error in onPictureTaken() [" + e.toString() + "]");
            e.printStackTrace();
            success = false;

            // Removes a partly written file so a failed capture leaves nothing behind.
            File f = new File(mPictureFileName);
            if (f.exists()) {
                f.delete();
            }
        } finally {
            if (ofs != null) {
                try {
                    ofs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        File writeFile = new File(mPictureFileName);
        if (!writeFile.exists()) {
            Log.w(TAG, "in onPictureTaken() file write error??");
            // ファイルが無ければ失敗として上位に返す
            success = false;
        }
        
        Log.v(TAG, "camera data size = <" + data.length + ">");
        if (mPictureTakeCallback != null) {
            mPictureTakeCallback.onMyPictureTaken(success, mPictureFileName);
            // Cleared so each callback is notified only once.
            mPictureTakeCallback = null;
        } else {
            Log.w(TAG, "mPictureTakeCallback is null!");
        }
        mPictureTaking = false;
    }
    
    /**
     * 写真を撮影してファイルに保存する.
     * オートフォーカスがある場合は、オートフォーカス完了後に撮影する。
     * 結果はcallbackで通知する。
     */
    public synchronized void takePicture(String fileName, MyPictureTakeCallback callback) {
        Log.v(TAG, "exception in takePicture() inAutoFocus <" + mInAutofocus + ">");
        mPictureTaking = true;
        long startTime = System.currentTimeMillis();
        while (mInAutofocus && (System.currentTimeMillis() - startTime) > 4000) {
            Log.w(TAG, "@@@already in Auto focus");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // ここでtrueのままなら、オートフォーカス中なのでやっている動作を取り消す
        if (mInAutofocus) {
            try {
                mCamera.cancelAutoFocus();
            } catch (Exception ex ) {
                Log.w(TAG, "@@@exception in takePicture() cancelAutoFocus() + <" + ex.toString() + ">");
            }
        }
        // Marks the camera busy so doAutofocus refuses requests while the capture path runs.
        mInAutofocus = true;
        
        mPictureFileName = fileName;
        mPictureTakeCallback = callback;
        
        /* オートフォーカスがないときは、onAutoFocusが呼ばれないので
         * ここでフラグをもとに戻す必要がある。
         */
        if (mHasAutoFocus == false) {
            // Preview frames stop during capture, and onPictureTaken restores the callback.
            mCamera.setPreviewCallback(null);
            mCamera.takePicture(this, null, this);
            mPictureTaking = false;
            mInAutofocus = false;
        } else {
            // オートフォーカス完了後にonAutoFocusから撮影する
            mTakePictuerAutofocus = true;
            localAutofocus();
        }
    }

    /**
     * オートフォーカスをオンする.<br>
     * ローカルオートフォーカス
     */
    private void localAutofocus() {
        if (mHasAutoFocus == false) {
            mInAutofocus = false;
        } else {
            try {
                mCamera.autoFocus(this);
            } catch (Exception ex) {
                Log.e(TAG, "@@@exception in autoFocus() + <" + ex.toString() + ">");
                // 例外時はコールバックが来ないので、ここで失敗として処理する.
                onAutoFocus(false, mCamera);
            }
        }
    }
    
    /**
     * オートフォーカス実行中ならcancelAutofocusする.<br>
     * ローカルオートフォーカス
     */
    private void localCancelAutofocus() {
        if (mHasAutoFocus == false) {
            mInAutofocus = false;
        } else {
            if (mCamera != null) {
                mCamera.cancelAutoFocus();
            }
        }
    }

    /**
     * onShutter
     */
    @Override
    public void onShutter() {
    }
    
    /**
     * onAutoFocus
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The capture runs whether focusing succeeded or failed, including the failure
        // localAutofocus reports after an exception.
        if (mTakePictuerAutofocus) {
            mTakePictuerAutofocus = false;
            mCamera.setPreviewCallback(null);
            mCamera.takePicture(this, null, this);
        } else {
            if (mAutoFocusCallBack != null) {
                mAutoFocusCallBack.onAutoFocusCompleted(success);
                // Cleared so a later focus started by takePicture does not notify this caller
                // again.
                mAutoFocusCallBack = null;
            }
        }
        // mInAutofocus is cleared on every path, but during a capture mPictureTaking still makes
        // doAutofocus refuse until onPictureTaken.
        mInAutofocus = false;
    }
    
    /**
     * オートフォーカス実行要求.
     */
    public synchronized void doAutofocus(AutoFocusCallBack autoFocusCallBack) {
        Log.v(TAG, "@@@in doAutofocus()");
        // A rejection is reported synchronously with false to this caller only; the callback of an
        // autofocus already running stays stored for its own result.
        // 撮影中またはオートフォーカス中は失敗として通知する
        if (mPictureTaking == true || mInAutofocus == true) {
            if (autoFocusCallBack != null) {
                autoFocusCallBack.onAutoFocusCompleted(false);
            }
        } else {
            mAutoFocusCallBack = autoFocusCallBack;
            mInAutofocus = true;
            localAutofocus();
        }
    }
    
    public void cancelAutofocus() {
        localCancelAutofocus();
        // With autofocus hardware localCancelAutofocus does not clear the flag itself, so it is
        // cleared here; mAutoFocusCallBack stays set.
        mInAutofocus = false;
    }

    @Override
    public void enableView() {
        super.enableView();
        // Flags left from before the view was disabled are cleared so a request cut off then does
        // not block new ones.
        mInAutofocus = false;
        mPictureTaking = false;
    }
    
    /**
     * オートフォーカスコールバッククラス.
     * 
     *
     */
    public interface AutoFocusCallBack {
        /**
         * Receives false at once when doAutofocus is refused because a capture or focus is
         * running.
         */
        void onAutoFocusCompleted(boolean success);
    }
    
    /**
     * オートフォーカス付TakePictureコールバック.
     * 
     */
    public interface MyPictureTakeCallback {
        /**
         * success is false when writing threw or no file exists afterwards; pictureFileName is the
         * path given to takePicture.
         */
        void onMyPictureTaken(boolean success, String pictureFileName);
    }
}
