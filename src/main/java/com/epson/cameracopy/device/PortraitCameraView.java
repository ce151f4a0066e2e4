/*
 * Supplies camera frames to CameraBridgeViewBase through the android.hardware.Camera API.
 * connectCamera opens the camera, sets picture size, preview size and NV21 format, and allocates
 * two NV21 buffers. It then starts a CameraWorker thread. onPreviewFrame copies each preview into
 * the current buffer and wakes the worker, which swaps buffers and hands the filled one to
 * deliverAndDrawFrame as a PortraitCameraFrame. The view object is the monitor for mChainIdx,
 * mCameraFrameReady and mStopThread. disconnectCamera stops and joins the worker before it
 * releases the camera and buffers.
 */
package com.epson.cameracopy.device;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview view for a portrait screen: the landscape camera frames are turned by 90 degrees
 * clockwise and handed on from a worker thread.
 */
public class PortraitCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    private static final String TAG = "PortraitCameraView";
    private static final int MAGIC_TEXTURE_ID = 10;

    /**
     * Null while no camera is open. The size getters return null in that case.
     */
    protected Camera mCamera;

    /**
     * Two NV21 buffers. mChainIdx marks the one the camera callback writes next; the worker reads
     * the other.
     */
    private Mat[] mFrameChain;
    private PortraitCameraFrame[] mCameraFrame;
    private int mChainIdx = 0;
    /**
     * The camera callback sets this and the worker clears it when it takes a frame. Both happen
     * under the view's monitor.
     */
    private boolean mCameraFrameReady = false;
    private boolean mStopThread;
    private Thread mThread;
    private SurfaceTexture mSurfaceTexture;

    public PortraitCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return true if the camera this view opens exists
     */
    public boolean checkBackCamera() {
        // Uses the same facing rule as initializeCamera, so it reports whether connectCamera could
        // find a camera at all.
        return findCameraId() >= 0;
    }

    /**
     * @return the picture sizes the open camera supports (a list the caller may change), or null
     */
    public List<Camera.Size> getPictureSizeList() {
        if (mCamera == null) {
            return null;
        }
        List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        if (sizes == null) {
            return null;
        }
        // The copy keeps changes made by the caller away from the list the parameters returned.
        return new ArrayList<Camera.Size>(sizes);
    }

    /**
     * @return the picture size the open camera is set to, or null
     */
    public Camera.Size getCameraPictureSize() {
        if (mCamera == null) {
            return null;
        }
        return mCamera.getParameters().getPictureSize();
    }

    private int findCameraId() {
        // Example: CAMERA_ID_ANY or CAMERA_ID_BACK looks for the back camera and CAMERA_ID_FRONT
        // for the front one. The first index with that facing wins, and -1 means there is none.
        int wanted = Camera.CameraInfo.CAMERA_FACING_BACK;
        if (mCameraIndex == CAMERA_ID_FRONT) {
            wanted = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == wanted) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        if (!initializeCamera(width, height)) {
            return false;
        }

        // Both flags are reset before the worker starts. A stop flag left over from the last run
        // would otherwise end the new thread at once.
        mCameraFrameReady = false;
        mStopThread = false;
        mThread = new Thread(new CameraWorker());
        mThread.start();

        return true;
    }

    @Override
    protected void disconnectCamera() {
        try {
            synchronized (this) {
                // The flag is set under the monitor and notify wakes a worker blocked in wait, so
                // it can see the stop.
                mStopThread = true;
                notify();
            }
            if (mThread != null) {
                // join lets the worker finish a frame it is drawing before the camera and buffers
                // are released.
                mThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The thread reference is cleared even when the join was interrupted.
            mThread = null;
        }

        releaseCamera();
        mCameraFrameReady = false;
    }

    private boolean initializeCamera(int width, int height) {
        synchronized (this) {
            // Cleared first, so a failed open leaves no reference to an older camera.
            mCamera = null;

            int cameraId = findCameraId();
            if (cameraId < 0) {
                return false;
            }
            try {
                mCamera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                Log.e(TAG, "Camera #" + cameraId + " failed to open: " + e.getMessage());
                mCamera = null;
                return false;
            }

            try {
                Camera.Parameters params = mCamera.getParameters();

                // A size chosen on the settings screen is used in manual mode; otherwise the
                // camera's own picture size stays.
                CameraPreviewControl cpc = CameraPreviewControl.getInstance(getContext());
                if (cpc.getPictureResolutionMode() == CameraPreviewControl.PICTURE_RESOLUTION_MODE_MANUAL) {
                    Point size = cpc.getPictureSize();
                    // A stored size is applied only when both sides are positive. Otherwise the
                    // camera's picture size stays as it is.
                    if (size.x > 0 && size.y > 0) {
                        params.setPictureSize(size.x, size.y);
                    }
                }

                // The preview is chosen for the picture's aspect; the landscape frame is shown
                // turned, so it is measured against the view's height and width swapped.
                Camera.Size pictureSize = params.getPictureSize();
                // The aspect is the picture's width over its height; for example, 4000x3000 gives
                // 1.333.
                SizeWrapper previewSize = PreviewResolutionSelector.selectSize02(
                        (double) pictureSize.width / pictureSize.height,
                        new CameraSizeList(params.getSupportedPreviewSizes()), height, width);
                // With no match, the camera's default preview size stays.
                if (previewSize != null) {
                    params.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                }
                params.setPreviewFormat(ImageFormat.NV21);
                mCamera.setParameters(params);
                // The parameters are read back, so the frame sizes below come from what the camera
                // holds after setParameters.
                params = mCamera.getParameters();

                int previewWidth = params.getPreviewSize().width;
                int previewHeight = params.getPreviewSize().height;

                // portrait frame
                mFrameWidth = previewHeight;
                mFrameHeight = previewWidth;
                // Example: a 1080x1920 view with a 480x640 frame gives min(1920/640, 1080/480) =
                // min(3, 2.25) = 2.25, so the frame fits inside the view.
                mScale = Math.min(((float) height) / mFrameHeight, ((float) width) / mFrameWidth);

                mFrameChain = new Mat[2];
                // An NV21 frame is a full-height Y plane plus an interleaved VU plane of half
                // height. So 640x480 needs 720 rows of 640 bytes, which is 460800 bytes, one
                // preview frame.
                mFrameChain[0] = new Mat(previewHeight + (previewHeight / 2), previewWidth, CvType.CV_8UC1);
                mFrameChain[1] = new Mat(previewHeight + (previewHeight / 2), previewWidth, CvType.CV_8UC1);
                mCameraFrame = new PortraitCameraFrame[2];
                // The wrappers get the landscape preview size, because the turn happens when rgba
                // or gray is called.
                mCameraFrame[0] = new PortraitCameraFrame(mFrameChain[0], previewWidth, previewHeight);
                mCameraFrame[1] = new PortraitCameraFrame(mFrameChain[1], previewWidth, previewHeight);

                // The frames are drawn by this view, so the camera previews into a texture.
                mSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
                mCamera.setPreviewTexture(mSurfaceTexture);

                // The callback is set before startPreview, so the first frame is already
                // delivered.
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "camera set up failed: " + e.toString());
                // This frees whatever the failed setup had made, camera and buffers alike.
                releaseCamera();
                return false;
            }
        }
        return true;
    }

    private void releaseCamera() {
        synchronized (this) {
            if (mCamera != null) {
                // Preview stops and the callback is removed before release, so no frame arrives
                // for a released camera.
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
            }
            mCamera = null;
            if (mFrameChain != null) {
                // This frees the NV21 buffers. The wrappers below free only their own working
                // Mats.
                mFrameChain[0].release();
                mFrameChain[1].release();
            }
            if (mCameraFrame != null) {
                mCameraFrame[0].release();
                mCameraFrame[1].release();
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        synchronized (this) {
            // Frames are ignored before the buffers exist and once a stop has been asked for.
            if (mFrameChain == null || mStopThread) {
                return;
            }
            // The preview bytes are copied into the current buffer, starting at row 0.
            mFrameChain[mChainIdx].put(0, 0, frame);
            mCameraFrameReady = true;
            // This wakes the worker waiting in CameraWorker.run.
            notify();
        }
    }

    private class PortraitCameraFrame implements CvCameraViewFrame {
        private final Mat mYuvFrameData;
        private final Mat mRgba = new Mat();
        private final Mat mGray = new Mat();
        private final Mat mWork = new Mat();
        private final int mWidth;
        private final int mHeight;

        PortraitCameraFrame(Mat yuv, int width, int height) {
            mYuvFrameData = yuv;
            mWidth = width;
            mHeight = height;
        }

        @Override
        public Mat gray() {
            mWork.release();
            // The Y plane, the first mHeight rows of mWidth bytes, is already a grayscale image.
            // It is copied out because submat shares the buffer's memory.
            mYuvFrameData.submat(0, mHeight, 0, mWidth).copyTo(mWork);
            turn(mWork, mGray);
            return mGray;
        }

        @Override
        public Mat rgba() {
            // The conversion reads the whole NV21 buffer and gives a four-channel RGBA Mat in
            // landscape size.
            Imgproc.cvtColor(mYuvFrameData, mWork, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            turn(mWork, mRgba);
            return mRgba;
        }

        // 90 degrees clockwise
        private void turn(Mat src, Mat dst) {
            // Transposing and then flipping around the vertical axis (flipCode 1) turns the image;
            // 640x480 becomes 480x640.
            Core.transpose(src, dst);
            Core.flip(dst, dst, 1);
        }

        /**
         * mYuvFrameData is not released here. It belongs to mFrameChain and is freed in
         * releaseCamera.
         */
        void release() {
            mRgba.release();
            mGray.release();
            mWork.release();
        }
    }

    private class CameraWorker implements Runnable {

        @Override
        public void run() {
            do {
                boolean hasFrame = false;
                synchronized (PortraitCameraView.this) {
                    try {
                        // The loop waits again after a wakeup that brings neither a frame nor a
                        // stop.
                        while (!mCameraFrameReady && !mStopThread) {
                            PortraitCameraView.this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mCameraFrameReady) {
                        // The index flips, so the camera writes its next frame into the other
                        // buffer while this one is drawn. Example: with index 0, chain[0] was just
                        // filled; the index becomes 1 and chain[1 - 1] = chain[0] is drawn.
                        mChainIdx = 1 - mChainIdx;
                        mCameraFrameReady = false;
                        hasFrame = true;
                    }
                }

                // Drawing happens outside the monitor, so onPreviewFrame is not blocked during
                // conversion and drawing.
                if (!mStopThread && hasFrame) {
                    if (!mFrameChain[1 - mChainIdx].empty()) {
                        deliverAndDrawFrame(mCameraFrame[1 - mChainIdx]);
                    }
                }
            } while (!mStopThread);
        }
    }
}
