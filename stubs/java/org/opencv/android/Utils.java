package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for org.opencv.android.Utils of the OpenCV Android SDK (its JNI part is absent from
 * the desktop OpenCV build). Converts between ARGB_8888 Bitmaps and RGBA Mats through
 * Bitmap.getPixels/setPixels and Mat.put/get.
 */
public class Utils {

    /** Fills mat with the bitmap's pixels as CV_8UC4, RGBA order. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        // A null bitmap or mat fails here with NullPointerException, while the OpenCV SDK's Utils
        // throws IllegalArgumentException for it.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            data[i * 4] = (byte) (c >> 16);
            data[i * 4 + 1] = (byte) (c >> 8);
            data[i * 4 + 2] = (byte) c;
            data[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /** Writes a CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat into the bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols();
        int h = mat.rows();
        int ch = mat.channels();
        // A mismatch throws IllegalArgumentException here, while the OpenCV SDK's matToBitmap
        // throws CvException from its native check.
        if (mat.depth() != CvType.CV_8U || w != bmp.getWidth() || h != bmp.getHeight()
                || (ch != 1 && ch != 3 && ch != 4)) {
            throw new IllegalArgumentException("mat and bitmap do not fit");
        }
        Mat src = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[w * h * ch];
        src.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r, g, b, a = 0xff;
            if (ch == 1) {
                r = g = b = data[i] & 0xff;
            } else {
                r = data[i * ch] & 0xff;
                g = data[i * ch + 1] & 0xff;
                b = data[i * ch + 2] & 0xff;
                if (ch == 4) {
                    a = data[i * ch + 3] & 0xff;
                }
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
