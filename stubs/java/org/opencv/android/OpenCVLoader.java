package org.opencv.android;

/**
 * Stand-in for org.opencv.android.OpenCVLoader of the OpenCV Android SDK: initDebug loads the
 * OpenCV native library ("opencv_java", which the build extracts from the desktop OpenCV jar)
 * from the library path.
 */
public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
