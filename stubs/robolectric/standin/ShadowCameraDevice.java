package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in (not part of the app) for the camera device, on top of Robolectric's ShadowCamera:
 * the camera's picture sizes include the size of the scene (CameraScene), a started preview sends
 * a frame of the scene to the preview callback every 100 ms on the main looper, and takePicture
 * delivers the shutter and a JPEG of the scene at the set picture size on the main looper, as the
 * camera service does; the preview stops with the picture, as on a device. autoFocus answers
 * onAutoFocus(true) on the main looper a short moment later, unless cancelAutoFocus comes first.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    private static final long FRAME_INTERVAL_MS = 100;
    private static final long FOCUS_TIME_MS = 200;

    @RealObject
    private Camera mRealCamera;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSizesSet;

    private final Runnable mFrameTask = new Runnable() {
        @Override
        public void run() {
            if (isPreviewing() && !isReleased()) {
                Camera.Size size = getParameters().getPreviewSize();
                // Frames come every 100 ms whatever preview frame rate or fps range the parameters
                // set, while on a device those settings govern the frame rate.
                invokePreviewCallback(CameraScene.previewFrame(size.width, size.height));
                mHandler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    private final Runnable mFocusTask = new Runnable() {
        @Override
        public void run() {
            // Focus always reports success here, while a device's camera passes false when
            // focusing fails.
            invokeAutoFocusCallback(true, mRealCamera);
        }
    };

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (!mSizesSet) {
            mSizesSet = true;
            Mat scene = CameraScene.scene();
            String sceneSize = scene.cols() + "x" + scene.rows();
            String sizes = params.get("picture-size-values");
            if (!("," + sizes + ",").contains("," + sceneSize + ",")) {
                params.set("picture-size-values", sceneSize + "," + sizes);
            }
            params.setPictureSize(scene.cols(), scene.rows());
        }
        return params;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        mHandler.removeCallbacks(mFrameTask);
        mHandler.postDelayed(mFrameTask, FRAME_INTERVAL_MS);
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        mHandler.removeCallbacks(mFrameTask);
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        mHandler.removeCallbacks(mFrameTask);
        mHandler.removeCallbacks(mFocusTask);
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        mHandler.removeCallbacks(mFocusTask);
        mHandler.postDelayed(mFocusTask, FOCUS_TIME_MS);
    }

    @Override
    @Implementation
    protected void cancelAutoFocus() {
        super.cancelAutoFocus();
        mHandler.removeCallbacks(mFocusTask);
    }

    @Override
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        // Nothing here checks that the preview is running, while on a device takePicture is valid
        // only while the preview is active.
        stopPreview();
        Camera.Size size = getParameters().getPictureSize();
        final byte[] data = CameraScene.picture(size.width, size.height);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, mRealCamera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, mRealCamera);
                }
            }
        });
    }
}
