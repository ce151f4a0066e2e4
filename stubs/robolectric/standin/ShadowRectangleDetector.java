package standin;

import com.epson.cameracopy.device.RectangleDetector;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (not part of the app) for the native library "rectdetector" behind
 * RectangleDetector.detectAndDrawRectangle2, written with OpenCV's Java API: it finds the
 * paper-like quadrilaterals (four corners, convex, nearly right angles, at least a tenth of the
 * searched area) in the part of the RGBA frame between the title bar and the function bar, draws
 * each one into the frame (green when isCameraMode is set, red otherwise) and returns how many it found.
 */
@Implements(RectangleDetector.class)
public class ShadowRectangleDetector {

    private static final Scalar RED = new Scalar(255, 0, 0, 255);
    private static final Scalar GREEN = new Scalar(0, 255, 0, 255);

    /**
     * @param srcAddr address of the RGBA frame
     * @param x0 rows hidden at the top of the frame (the title bar)
     * @param y0 rows hidden at the bottom of the frame (the function bar)
     */
    @Implementation
    protected static int detectAndDrawRectangle2(long srcAddr, int x0, int y0, boolean isCameraMode) {
        Mat rgba = new Mat(srcAddr);
        try {
            int top = Math.max(0, x0);
            int bottom = rgba.rows() - Math.max(0, y0);
            if (bottom - top < rgba.rows() / 4) {
                top = 0;
                bottom = rgba.rows();
            }
            List<Point[]> papers = detect(rgba.submat(top, bottom, 0, rgba.cols()));
            Scalar color = isCameraMode ? GREEN : RED;
            for (Point[] corners : papers) {
                for (int i = 0; i < 4; i++) {
                    Point p0 = new Point(corners[i].x, corners[i].y + top);
                    Point p1 = new Point(corners[(i + 1) % 4].x, corners[(i + 1) % 4].y + top);
                    Imgproc.line(rgba, p0, p1, color, 2);
                }
            }
            return papers.size();
        } finally {
            forget(rgba);
        }
    }

    static List<Point[]> detect(Mat rgba) {
        Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Mat edges = new Mat();
        Imgproc.Canny(gray, edges, 40, 120);
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        double area = (double) rgba.rows() * rgba.cols();
        List<Point[]> papers = new ArrayList<Point[]>();
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, approx, Imgproc.arcLength(curve, true) * 0.02, true);
            Point[] corners = approx.toArray();
            if (corners.length == 4
                    && Imgproc.isContourConvex(new MatOfPoint(corners))
                    && Math.abs(Imgproc.contourArea(approx)) >= area / 10
                    && Math.abs(Imgproc.contourArea(approx)) <= area * 0.95
                    && maxCosine(corners) < 0.3) {
                papers.add(corners);
            }
        }
        gray.release();
        edges.release();
        hierarchy.release();
        return papers;
    }

    private static double maxCosine(Point[] c) {
        double max = 0;
        for (int i = 0; i < 4; i++) {
            Point a = c[i];
            Point b = c[(i + 1) % 4];
            Point p = c[(i + 3) % 4];
            double dx1 = b.x - a.x, dy1 = b.y - a.y, dx2 = p.x - a.x, dy2 = p.y - a.y;
            double cos = Math.abs((dx1 * dx2 + dy1 * dy2)
                    / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10));
            max = Math.max(max, cos);
        }
        return max;
    }

    /** The wrapper must not free the caller's frame when it is collected. */
    private static void forget(Mat wrapper) {
        try {
            Field field = Mat.class.getField("nativeObj");
            field.setAccessible(true);
            field.setLong(wrapper, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
