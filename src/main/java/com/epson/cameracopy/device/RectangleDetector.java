/*
 * Java entry points to native rectangle detection and image correction. The static initializer
 * loads the OpenCV Java library, then "rectdetector", once on first use of the class.
 */
package com.epson.cameracopy.device;

/**
 * 矩形領域検出JavaI/F
 */
public class RectangleDetector {

    static {
        // If either library is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("opencv_java");
        System.loadLibrary("rectdetector");
    }

    public native static int detectAndDrawRectangle(long srcAddr, boolean isCameraMode);

    public native static int detectAndDrawRectangle2(long srcAddr, int x0, int y0, boolean isCameraMode);

    public native static int paperWhiteCorrection(long srcAddr, long dstAddr);

    public native static int bcsCorrection(long srcAddr, long dstAddr, long LUTAddr, double brightness, double contrast, double saturation);
}
