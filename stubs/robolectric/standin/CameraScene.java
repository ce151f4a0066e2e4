package standin;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;

/**
 * Stand-in (not part of the app) for what the camera's lens sees: the JPEG file named by the
 * system property "camera.picture". Without that file the camera sees a plain grey scene of
 * 1280x960. Preview frames are the scene scaled to the preview size in NV21; pictures are the
 * scene as a JPEG of the picture size.
 */
class CameraScene {

    static final String PICTURE_PROPERTY = "camera.picture";

    private static String sLoadedKey;
    private static Mat sScene;

    /** The scene as a BGR image. */
    static synchronized Mat scene() {
        OpenCVLoader.initDebug();
        File file = pictureFile();
        String key = file == null ? "" : file.getAbsolutePath() + "@" + file.lastModified();
        if (sScene == null || !key.equals(sLoadedKey)) {
            Mat scene = file == null ? new Mat() : Imgcodecs.imread(file.getAbsolutePath());
            if (scene.empty()) {
                scene = new Mat(960, 1280, CvType.CV_8UC3, new Scalar(128, 128, 128));
            }
            sScene = scene;
            sLoadedKey = key;
        }
        return sScene;
    }

    static File pictureFile() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    /** One preview frame of width x height in NV21 (Y plane, then V and U interleaved). */
    static byte[] previewFrame(int width, int height) {
        Mat scaled = new Mat();
        Imgproc.resize(scene(), scaled, new Size(width, height), 0, 0, Imgproc.INTER_AREA);
        Mat i420 = new Mat();
        Imgproc.cvtColor(scaled, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] planar = new byte[width * height * 3 / 2];
        i420.get(0, 0, planar);
        scaled.release();
        i420.release();

        // Frames are always NV21, whatever preview format the camera parameters set, while a
        // device delivers the format set by Camera.Parameters.setPreviewFormat, with NV21 only as
        // the default.
        int ySize = width * height;
        int quarter = ySize / 4;
        byte[] nv21 = new byte[planar.length];
        System.arraycopy(planar, 0, nv21, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            nv21[ySize + 2 * i] = planar[ySize + quarter + i]; // V
            nv21[ySize + 2 * i + 1] = planar[ySize + i];       // U
        }
        return nv21;
    }

    /** The scene as a JPEG of width x height. */
    static byte[] picture(int width, int height) {
        Mat scene = scene();
        Mat out = scene;
        if (scene.cols() != width || scene.rows() != height) {
            out = new Mat();
            Imgproc.resize(scene, out, new Size(width, height), 0, 0, Imgproc.INTER_AREA);
        }
        MatOfByte jpeg = new MatOfByte();
        // The encoding always uses OpenCV's default JPEG quality, while a device's camera uses the
        // quality set by Camera.Parameters.setJpegQuality.
        Imgcodecs.imencode(".jpg", out, jpeg);
        return jpeg.toArray();
    }
}
