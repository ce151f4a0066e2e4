/*
 * Checks SimpleBmpMerger.margeBmpFile on BMP bands written to a temporary folder. Bands of one
 * width join into one image whose height is their sum, and the bands after the first are deleted.
 * A width mismatch or an empty list gives false.
 */
package com.epson.cameracopy.alt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleBmpMergerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File band(String name, int w, int h, int rgb) throws Exception {
        // Each band is filled with a single colour, so any pixel of the result shows which band it
        // came from.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        File f = tmp.newFile(name);
        assertTrue(ImageIO.write(img, "bmp", f));
        return f;
    }

    @Test
    public void joinsBandsOfOneWidthIntoOneImage() throws Exception {
        File a = band("a.bmp", 7, 3, 0xff0000);
        File b = band("b.bmp", 7, 5, 0x0000ff);
        File out = new File(tmp.getRoot(), "out.bmp");

        assertTrue(SimpleBmpMerger.margeBmpFile(out.getPath(), Arrays.asList(a, b).iterator()));

        BufferedImage merged = ImageIO.read(out);
        assertEquals(7, merged.getWidth());
        // 3 rows from the first band plus 5 from the second.
        assertEquals(8, merged.getHeight());
        // bottom-up rows: the first band's rows are stored first, so it ends at the bottom
        assertEquals(0xff0000, merged.getRGB(3, 7) & 0xffffff);
        assertEquals(0x0000ff, merged.getRGB(3, 0) & 0xffffff);
        // After the merge the first band file is kept and the second is gone.
        assertTrue(a.exists());
        assertFalse(b.exists());
    }

    @Test
    public void refusesBandsOfAnotherWidthAndAnEmptyList() throws Exception {
        File a = band("a.bmp", 7, 3, 0xff0000);
        // A width of 9 against 7 must make the whole merge fail.
        File b = band("b.bmp", 9, 3, 0x0000ff);
        File out = new File(tmp.getRoot(), "out.bmp");

        assertFalse(SimpleBmpMerger.margeBmpFile(out.getPath(), Arrays.asList(a, b).iterator()));
        // With no bands there is nothing to merge, so the result is false as well.
        assertFalse(SimpleBmpMerger.margeBmpFile(out.getPath(), Arrays.<File>asList().iterator()));
    }
}
