/*
 * Renders a small two-colour image through ImageAndLayout.createPrintData and reads the BMP back
 * with OpenCV to check where the image lands on a 200 by 1100 page. The cases cover placement and
 * scaling into the layout area, an image with an alpha channel, mono output, a rotated layout and
 * a missing source file. Colours are compared in OpenCV's BGR order.
 */
package com.epson.cameracopy.printlayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageAndLayoutTest {

    /**
     * BGR order, the order Mat.get returns channels in.
     */
    private static final double[] RED = {0, 0, 255};
    private static final double[] BLUE = {255, 0, 0};
    private static final double[] WHITE = {255, 255, 255};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ImageAndLayout layout;

    /** A 40x20 image, left half red and right half blue. */
    @Before
    public void setUp() {
        layout = new ImageAndLayout();
        // Mat takes rows first, so this is 20 high and 40 wide, and Rect(0, 0, 20, 20) is its left
        // half.
        Mat image = new Mat(20, 40, CvType.CV_8UC3, new Scalar(BLUE));
        image.submat(new Rect(0, 0, 20, 20)).setTo(new Scalar(RED));
        String path = new File(tmp.getRoot(), "page.png").getPath();
        assertTrue(Imgcodecs.imwrite(path, image));
        layout.setOrgFileName(path);
    }

    private Mat render(boolean mono, int rotation) {
        String out = new File(tmp.getRoot(), "_01.bmp").getPath();
        // The array gives the page as 200 wide and 1100 high, which the size checks below confirm.
        assertTrue(layout.createPrintData(out, mono, new int[] {200, 1100}, rotation));
        Mat page = Imgcodecs.imread(out, Imgcodecs.IMREAD_UNCHANGED);
        assertEquals(200, page.cols());
        assertEquals(1100, page.rows());
        return page;
    }

    private static void assertPixel(double[] bgr, Mat page, int x, int y) {
        // A tolerance of 1 per channel allows for rounding in the rendering.
        assertArrayEquals("at " + x + "," + y, bgr, page.get(y, x), 1.0);
    }

    @Test
    public void rendersThePageIntoThePrintableAreaAsJoinedBands() {
        // The area is half the page in each direction, so every position and size in it doubles on
        // the page.
        layout.setLayoutAreaSize(100, 550);
        layout.setLayout(40, 20, 10, 240, 0);

        Mat page = render(false, 0);
        // scale 2: the image covers about x 20..100, y 480..520, across the first band's end
        assertPixel(RED, page, 40, 490);
        assertPixel(RED, page, 40, 515);
        assertPixel(BLUE, page, 80, 500);
        // x 150 is right of the image, and y 470 and 530 are above and below it, so those pixels
        // must still be blank page.
        assertPixel(WHITE, page, 150, 500);
        assertPixel(WHITE, page, 40, 470);
        assertPixel(WHITE, page, 40, 530);
        assertPixel(WHITE, page, 5, 1095); // last, short band
    }

    @Test
    public void anOpaqueImageWithAlphaKeepsItsColours() {
        // Reuses the file setUp wrote, adds an alpha channel, and points the layout at the new
        // file.
        String page = new File(tmp.getRoot(), "page.png").getPath();
        Mat image = Imgcodecs.imread(page);
        Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2BGRA); // alpha 255 everywhere
        String alpha = new File(tmp.getRoot(), "alpha.png").getPath();
        assertTrue(Imgcodecs.imwrite(alpha, image));
        layout.setOrgFileName(alpha);
        layout.setLayoutAreaSize(100, 550);
        layout.setLayout(40, 20, 10, 240, 0);

        Mat out = render(false, 0);
        assertPixel(RED, out, 40, 490);
        assertPixel(BLUE, out, 80, 500);
    }

    @Test
    public void monoRotatedAndMissingImages() {
        layout.setLayoutAreaSize(100, 550);
        layout.setLayout(40, 20, 10, 30, 0);
        // Mat.get takes row then column. Doubled, setLayout(40, 20, 10, 30) covers x 20..100 and y
        // 60..100, so column 40 on row 80 is in the red half.
        double[] grey = render(true, 0).get(80, 40); // red turned grey
        assertEquals(grey[0], grey[1], 0.5);
        assertEquals(grey[1], grey[2], 0.5);
        // 0.299 × 255 is about 76, within a tolerance of 3.
        assertEquals(0.299 * 255, grey[0], 3); // weighed as red, as the preview does

        // turned for the printer: the area is laid out landscape and the page turned back
        layout.setLayoutAreaSize(550, 100);
        // With the layout turned, an area point (x, y) lands at page (200 - y, x). The image's x
        // 20..100, y 60..100 becomes page x 100..140, y 20..100, with red above blue.
        Mat page = render(false, 1);
        assertPixel(RED, page, 200 - 80, 40);
        assertPixel(BLUE, page, 200 - 80, 80);
        // x 50 is left of x 100, outside the turned image.
        assertPixel(WHITE, page, 50, 30);

        layout.setOrgFileName(new File(tmp.getRoot(), "none.png").getPath());
        String out = new File(tmp.getRoot(), "_02.bmp").getPath();
        // A missing source must fail and leave no output file behind.
        assertFalse(layout.createPrintData(out, false, new int[] {200, 1100}, 0));
        assertFalse(new File(out).exists());
    }
}
