/*
 * Renders pictures to files with Android bitmaps: each public call decodes a file, draws into a
 * new bitmap and writes the result as a JPEG, or as a BMP whose header and rows are built by hand.
 * The stop flag is checked at every load, between steps and for each BMP row. Once it is set,
 * every later call on the instance fails with IOException, since nothing clears it. writeDate
 * reads the file that createPrintImage wrote, so it has to run after it.
 */
package epson.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Renders an EPImage for printing: loadImageFileName in, decodeImageFileName out.
 * requestStop() makes a running or later call give up.
 */
public class EPImageCreator {
    /**
     * volatile so that a requestStop from another thread is seen by the rendering thread without
     * locking.
     */
    private volatile boolean mStopRequested = false;

    public EPImageCreator() {
    }

    public void requestStop() {
        mStopRequested = true;
    }

    /**
     * Writes the picture as a JPEG of the given quality to decodeImageFileName (for upload).
     * Returns 0 on success, -1 otherwise.
     */
    public int createJpegImage(EPImage image, int quality) {
        // Every failure, including a stop or an unreadable file, becomes -1; no exception leaves
        // this method.
        try {
            Bitmap bitmap = load(image.loadImageFileName);
            writeJpeg(bitmap, image.decodeImageFileName, quality);
            bitmap.recycle();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Turns the picture by image.rotate degrees, fits it centred on white paper of width x height
     * dots, in grey when color is 1 (mono), and writes it to decodeImageFileName: a JPEG for a
     * remote printer, a 24-bit BMP for the local driver.
     */
    public void createPrintImage(EPImage image, int width, int height, int paperSize, int layout,
            int color, boolean isRemotePrinter) throws Exception {
        Bitmap src = load(image.loadImageFileName);
        // Any multiple of 360, including 0 and -360, skips the extra rotated copy.
        if (image.rotate % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(image.rotate);
            Bitmap turned = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            src.recycle();
            src = turned;
        }
        checkStop();
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        // Fits the picture inside the page and keeps its aspect ratio: 4000x3000 onto 2000x2800
        // gives min(0.5, 0.933) = 0.5, so 2000x1500 placed at top offset (2800-1500)/2 = 650.
        float scale = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
        int w = Math.round(src.getWidth() * scale);
        int h = Math.round(src.getHeight() * scale);
        Rect dst = new Rect((width - w) / 2, (height - h) / 2, (width - w) / 2 + w, (height - h) / 2 + h);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Saturation 0 maps each pixel to a grey of its luminance; any other color value draws the
        // picture unchanged.
        if (color == 1) {
            ColorMatrix grey = new ColorMatrix();
            grey.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(grey));
        }
        canvas.drawBitmap(src, null, dst, paint);
        src.recycle();
        checkStop();
        save(page, image.decodeImageFileName, isRemotePrinter, 100);
        page.recycle();
    }

    /**
     * Writes the date text into the bottom-right corner (bottom centre when center) of the
     * rendered picture in decodeImageFileName.
     */
    public void writeDate(EPImage image, int width, int height, String date, int lang, int quality,
            boolean center) throws Exception {
        if (date == null) {
            return;
        }
        // decodeFile returns an immutable bitmap, so a mutable ARGB copy is needed before the
        // canvas can draw on it.
        Bitmap page = load(image.decodeImageFileName).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 128, 0));
        // The text size is one thirtieth of the page height, at least 12: a page 3000 pixels high
        // gets 100; the same value serves as right margin and bottom offset.
        paint.setTextSize(Math.max(12, page.getHeight() / 30));
        float textWidth = paint.measureText(date);
        float x = center ? (page.getWidth() - textWidth) / 2 : page.getWidth() - textWidth - paint.getTextSize();
        canvas.drawText(date, x, page.getHeight() - paint.getTextSize(), paint);
        // The format is chosen from a .jpg extension, so a file written as BMP is written back as
        // BMP.
        save(page, image.decodeImageFileName, image.decodeImageFileName.toLowerCase().endsWith(".jpg"), 100);
        page.recycle();
    }

    private void checkStop() throws IOException {
        if (mStopRequested) {
            throw new IOException("stopped");
        }
    }

    private Bitmap load(String path) throws IOException {
        checkStop();
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("cannot read " + path);
        }
        return bitmap;
    }

    private void save(Bitmap bitmap, String path, boolean jpeg, int quality) throws IOException {
        if (jpeg) {
            writeJpeg(bitmap, path, quality);
        } else {
            writeBmp(bitmap, path);
        }
    }

    private void writeJpeg(Bitmap bitmap, String path, int quality) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            // compress returns false when it cannot encode; the stream is closed either way.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("cannot write " + path);
            }
        } finally {
            out.close();
        }
    }

    /** Uncompressed 24-bit BMP, bottom-up rows padded to 4 bytes. */
    private void writeBmp(Bitmap bitmap, String path) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Rounds 3 bytes per pixel up to a multiple of 4: a width of 5 gives 15 bytes, padded to
        // 16.
        int rowSize = (w * 3 + 3) & ~3;
        int imageSize = rowSize * h;
        byte[] header = new byte[54];
        // Header fields at their BMP offsets: 0x4D42 stored low byte first gives the bytes
        // 'B','M'; then come file size, pixel offset 54, info header size 40, width, a positive
        // height for bottom-up rows, one plane, 24 bits and image size, plus the resolution fields
        // at 38 and 42; compression at 30 stays 0.
        putLE(header, 0, 0x4D42, 2);
        putLE(header, 2, 54 + imageSize, 4);
        putLE(header, 10, 54, 4);
        putLE(header, 14, 40, 4);
        putLE(header, 18, w, 4);
        putLE(header, 22, h, 4);
        putLE(header, 26, 1, 2);
        putLE(header, 28, 24, 2);
        putLE(header, 34, imageSize, 4);
        putLE(header, 38, 2835, 4);
        putLE(header, 42, 2835, 4);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            out.write(header);
            int[] pixels = new int[w];
            byte[] row = new byte[rowSize];
            for (int y = h - 1; y >= 0; y--) {
                checkStop();
                bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    // Android packs pixels as ARGB, so the low byte is blue, then green, then red,
                    // the order BMP stores; alpha is dropped. Padding bytes past w*3 are never
                    // written and stay zero.
                    row[x * 3] = (byte) pixels[x];
                    row[x * 3 + 1] = (byte) (pixels[x] >> 8);
                    row[x * 3 + 2] = (byte) (pixels[x] >> 16);
                }
                out.write(row);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Writes the low `bytes` bytes of value, least significant first: 54 in 4 bytes becomes 36 00
     * 00 00.
     */
    private static void putLE(byte[] buf, int offset, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            buf[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
