/*
 * A custom View that shows a photo placed on a chosen paper size, and lets the user drag it,
 * pinch-zoom it, double-tap it to fit or reset, and rotate it. PreviewPosition holds all of the
 * geometry, and this view only paints from the rectangles it returns: white paper, then the bitmap
 * with a frame, then masks over everything off the paper and over the non-printable margins. The
 * setters for image, paper, target size and borderless mode only set
 * mIsPrintPositionResetRequired. A later update() call loads the bitmap and recomputes the layout;
 * the first real size change also calls it. Scale changes are reported through
 * PrttargetScaleChangeListener.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.epson.cameracopy.alt.ImageUtil;

import epson.common.Info_paper;
import epson.print.widgets.MediaInfo;

public class PreviewView extends View {

    /**
     * Width of the frame drawn around the image, in dp; drawPrintTargetPreview multiplies it by
     * mDpToPixelScale.
     */
    private static final float MANUSCRIPT_FRAME_BORDER_SIZE_DP = 1.5f;

    /**
     * Downsampled preview loaded by update() or restoreBitmap(). While it is null, onDraw skips
     * the image and its frame.
     */
    private Bitmap mBitmap;

    private final GestureDetectorCompat mGestureDetector;

    /**
     * True from touch down until ACTION_UP. It switches both masks to their moving colors.
     */
    private boolean mIsMoving;

    private final ScaleGestureDetector mScaleGestureDetector;

    private final Paint mPaint;

    private final Paint mBitmapPaint = new Paint();

    private final Matrix mMatrix = new Matrix();

    private static final int BORDER_AREA_COLOR = 0xFFFFFFFF;

    private static final int OUTSIDE_PREVIEW_AREA_COLOR = 0xFF000000;

    private static final int PAPER_AREA_COLOR = 0xFFFFFFFF;

    /**
     * The moving colors carry partial alpha, so the image under the masks stays visible while it
     * is dragged or zoomed.
     */
    private static final int BORDER_AREA_COLOR_MOVING = 0x80E0E0E0;

    private static final int OUTSIDE_PREVIEW_AREA_COLOR_MOVING = 0xC0454545;

    private static final int MANUSCRIPT_FRAME_COLOR = 0xC0FF0000;

    private float mDpToPixelScale;

    /**
     * Dirty flag. The setters raise it, and update() recomputes the layout only while it is set,
     * then clears it.
     */
    private boolean mIsPrintPositionResetRequired;

    /**
     * Replaced as a whole by restoreInstanceState, so nothing should hold on to an older instance.
     */
    private PreviewPosition mPreviewPosition;

    /**
     * -1 until a paper size is chosen; setPaperSize compares against it to skip repeated IDs.
     */
    private int mPapaerSizeId = -1;

    private String mImageFileName;

    private boolean mBorderlessMode;

    private PrttargetScaleChangeListener mPrttargetScaleChangeListener;

    public PreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetectorCompat(context, new MyGestureListener(this));
        // Long press is turned off so a finger held still before dragging still produces onScroll
        // events.
        mGestureDetector.setIsLongpressEnabled(false);
        mScaleGestureDetector = new ScaleGestureDetector(context, new MyScaledGestureListener(this));
        mPaint = new Paint();
        // Four line segments × two endpoints × (x, y) = 16 floats. The array is reused on every
        // draw so onDraw allocates nothing.
        mLinePoints = new float[16];

        mPreviewPosition = new PreviewPosition();
        // Pixels per dp; for example, at 2.0 the 1.5 dp frame becomes 3 px.
        mDpToPixelScale = context.getResources().getDisplayMetrics().density;
    }

    public PreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewView(Context context) {
        this(context, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = mScaleGestureDetector.onTouchEvent(event);
        // The gesture detector is placed before the || so short-circuiting never stops it from
        // seeing the event once the scale detector has returned true.
        res = mGestureDetector.onTouchEvent(event) || res;
        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            // Lifting the finger ends the moving state, and the redraw brings back the moving-off
            // mask colors.
            case MotionEvent.ACTION_UP:
                setMoving(false);
                invalidate();
                break;
            default:
                break;
        }
        return res || super.onTouchEvent(event);
    }

    private float[] mLinePoints;

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint order matters: paper, then image, then the outside mask, which hides any part of
        // the image past the paper, then the margin overlay on top.
        Rect previewPaperRect = mPreviewPosition.getPreviewPaperRect();
        if (previewPaperRect != null) {
            mPaint.setColor(PAPER_AREA_COLOR);
            canvas.drawRect(previewPaperRect, mPaint);
        }

        drawPrintTargetPreview(canvas);

        drawOutsidePaperArea(canvas, previewPaperRect);

        if (!mBorderlessMode && previewPaperRect != null) {
            // Read by drawNonPrintableArea as left margin, top margin, printable width and
            // printable height, in preview pixels relative to the paper rectangle.
            final int[] marginAndArea = mPreviewPosition.getPaperMaginAnd3mPrintableArea();

            drawNonPrintableArea(canvas, previewPaperRect, marginAndArea);
        }
    }

    /**
     * Maps the bitmap into the on-screen print-target rectangle, applying the quarter-turn
     * rotation, then outlines that rectangle.
     */
    private void drawPrintTargetPreview(Canvas canvas) {
        Rect bitmapRect = mPreviewPosition.getPreviewPrtimageRect();
        if (bitmapRect != null && mBitmap != null) {
            int rotate = mPreviewPosition.getPrtimageRotation();
            mMatrix.reset();
            // rotate counts clockwise quarter turns from 0 to 3. The rotation is about the origin,
            // so the image is scaled and then shifted back below.
            mMatrix.setRotate(rotate * 90);
            double xRate;
            double yRate;
            // An odd turn swaps the bitmap's axes. For example, a 600×800 bitmap with rotate 1 in
            // a 400×300 rectangle gives xRate = 400/800 = 0.5 and yRate = 300/600 = 0.5.
            if ((rotate & 1) != 0) {
                xRate = (double) bitmapRect.width() / (double) mBitmap.getHeight();
                yRate = (double) bitmapRect.height() / (double) mBitmap.getWidth();
            } else {
                xRate = (double) bitmapRect.width() / (double) mBitmap.getWidth();
                yRate = (double) bitmapRect.height() / (double) mBitmap.getHeight();
            }
            mMatrix.postScale((float) xRate, (float) yRate);
            int xAdd = 0;
            int yAdd = 0;
            // Rotating about the origin pushes the image into negative coordinates. A 90° turn
            // sends x to the range [-width, 0], 180° makes both axes negative, and 270° makes y
            // negative, so the matching rectangle size is added back.
            switch (rotate) {
                case 0:
                    break;
                case 1:
                    xAdd = bitmapRect.width();
                    break;
                case 2:
                    xAdd = bitmapRect.width();
                    yAdd = bitmapRect.height();
                    break;
                case 3:
                    yAdd = bitmapRect.height();
                    break;
            }
            mMatrix.postTranslate(bitmapRect.left + xAdd, bitmapRect.top + yAdd);
            canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
            mPaint.setColor(MANUSCRIPT_FRAME_COLOR);
            final float strokeWidth = MANUSCRIPT_FRAME_BORDER_SIZE_DP * mDpToPixelScale;
            mPaint.setStrokeWidth(strokeWidth);
            // A stroke is centered on its line. Pulling the right and bottom lines in by half the
            // width keeps them inside the rectangle; for example, a 3 px stroke moves them in by
            // 1.5 px.
            float bottom = bitmapRect.bottom - strokeWidth / 2f;
            float right = bitmapRect.right - strokeWidth / 2f;
            // Segment pairs in order: left edge, bottom edge, right edge, top edge.
            mLinePoints[0] = bitmapRect.left;
            mLinePoints[1] = bitmapRect.top;
            mLinePoints[2] = bitmapRect.left;
            mLinePoints[3] = bottom;
            mLinePoints[4] = bitmapRect.left;
            mLinePoints[5] = bottom;
            mLinePoints[6] = right;
            mLinePoints[7] = bottom;
            mLinePoints[8] = right;
            mLinePoints[9] = bottom;
            mLinePoints[10] = right;
            mLinePoints[11] = bitmapRect.top;
            mLinePoints[12] = right;
            mLinePoints[13] = bitmapRect.top;
            mLinePoints[14] = bitmapRect.left;
            mLinePoints[15] = bitmapRect.top;
            canvas.drawLines(mLinePoints, mPaint);
        }
    }

    /**
     * Covers the paper outside the printable area with four bands: a full-height left strip, top
     * and bottom bands between the side margins, and a full-height right strip.
     */
    private void drawNonPrintableArea(Canvas canvas, Rect previewPaperRect, int[] marginAndArea) {
        int color = BORDER_AREA_COLOR;
        if (mIsMoving) {
            color = BORDER_AREA_COLOR_MOVING;
        }
        mPaint.setColor(color);
        int paperLeftMargin = marginAndArea[0];
        int paperTopMargin = marginAndArea[1];
        int paperWidthWithMargin = marginAndArea[2];
        int paperHeightWithMargin = marginAndArea[3];
        canvas.drawRect(previewPaperRect.left, previewPaperRect.top,
                previewPaperRect.left + paperLeftMargin,
                previewPaperRect.bottom,
                mPaint);
        // For example, with paper left 100, left margin 10 and printable width 200, the left band
        // spans 100–110, these middle bands span 110–310, and the right band starts at 310.
        canvas.drawRect(previewPaperRect.left + paperLeftMargin,
                previewPaperRect.top,
                previewPaperRect.left + paperLeftMargin + paperWidthWithMargin,
                previewPaperRect.top + paperTopMargin,
                mPaint);
        canvas.drawRect(previewPaperRect.left + paperLeftMargin,
                previewPaperRect.top + paperTopMargin + paperHeightWithMargin,
                previewPaperRect.left + paperLeftMargin + paperWidthWithMargin,
                previewPaperRect.bottom, mPaint);
        canvas.drawRect(previewPaperRect.left + paperLeftMargin + paperWidthWithMargin,
                previewPaperRect.top,
                previewPaperRect.right,
                previewPaperRect.bottom,
                mPaint);
    }

    /**
     * Fills the view around the paper with four bands: a left strip, the areas above and below the
     * paper, and a right strip.
     */
    private void drawOutsidePaperArea(Canvas canvas, Rect previewPaperRect) {
        int color = OUTSIDE_PREVIEW_AREA_COLOR;
        if (mIsMoving) {
            color = OUTSIDE_PREVIEW_AREA_COLOR_MOVING;
        }
        mPaint.setColor(color);
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0f, 0f, previewPaperRect.left, h, mPaint);
        canvas.drawRect(previewPaperRect.left, 0f, previewPaperRect.right, previewPaperRect.top, mPaint);
        canvas.drawRect(previewPaperRect.left, previewPaperRect.bottom, previewPaperRect.right, h, mPaint);
        canvas.drawRect(previewPaperRect.right, 0f, w, h, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero or negative size cannot be laid out, so it is ignored.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The first usable size sets the screen size and runs update(), which returns early until
        // the view has a positive size. Later sizes only rescale the existing layout.
        if (oldw <= 0 || oldh <= 0) {
            mPreviewPosition.setScreenSize(w, h);
            update();
        } else if (w != oldw || h != oldh) {
            mPreviewPosition.changeScreenSize(w, h);

        }
    }


    /**
     * Does not redraw; callers invalidate afterwards.
     */
    public void setMoving(boolean b) {
        mIsMoving = b;
    }

    static class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final PreviewView mPreviewView;

        public MyGestureListener(PreviewView previewView) {
            mPreviewView = previewView;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mPreviewView.setMoving(true);
            // distanceX and distanceY are the previous position minus the current one, so negating
            // them gives the finger's movement. The int cast truncates: 5.7 becomes a move of -5.
            mPreviewView.mPreviewPosition.move(-(int) distanceX, -(int) distanceY);
            mPreviewView.invalidate();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mPreviewView.setMoving(true);
            mPreviewView.invalidate();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Double tap toggles: a fitted image returns to its reset position, otherwise it is
            // fitted. Either way the new scale is reported.
            if (mPreviewView.mPreviewPosition.isFitSize()) {
                mPreviewView.mPreviewPosition.resetPrtimagePosition();
                mPreviewView.updateScale();
                mPreviewView.invalidate();
            } else {
                mPreviewView.mPreviewPosition.fitSize();
                mPreviewView.updateScale();
                mPreviewView.invalidate();
            }

            return true;

        }

    }

    /**
     * Reports the current scale to the listener; does nothing if no listener is registered.
     */
    private void updateScale() {
        if (mPrttargetScaleChangeListener != null) {
            mPrttargetScaleChangeListener.onPrttargetScaleChange(mPreviewPosition.getCurrentPrttargetScale());
        }
    }

    static class MyScaledGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private final PreviewView mPreviewView;

        /**
         * Scale captured at the start of the pinch.
         */
        private double mBaseFactor;

        public MyScaledGestureListener(PreviewView previewView) {
            mPreviewView = previewView;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mBaseFactor = mPreviewView.mPreviewPosition.getCurrentPrttargetScale();
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            mPreviewView.mPreviewPosition.setScaleFactor(scaleFactor * mBaseFactor);
            mPreviewView.updateScale();
            mPreviewView.invalidate();
            // The inherited onScale returns false, so the detector keeps accumulating and
            // getScaleFactor stays relative to the pinch start. For example, a base of 1.0 with
            // the finger span doubled sets the scale to 2.0.
            return super.onScale(detector);
        }
    }

    /**
     * Only records the paper. The change is neither recomputed nor redrawn until update() runs.
     */
    public void setPaperSize(int paperSizeID) {
        if (paperSizeID != mPapaerSizeId) {
            setPaperSizeInternal(paperSizeID);
        }
    }

    /**
     * Looks up the paper's bordered size and margins plus its borderless extents, and passes the
     * left and top margins negated. When the lookup gives null, nothing changes and the reset flag
     * stays as it was.
     */
    private void setPaperSizeInternal(int paperSizeID) {
        mPapaerSizeId = paperSizeID;
        MediaInfo.PaperSize_constants paperSizeConstants = new MediaInfo.PaperSize_constants();
        Info_paper infoPaper = paperSizeConstants.getStringId(paperSizeID);

        if (infoPaper != null) {
            int paperWidth = infoPaper.getPaper_width();
            int paperHeight = infoPaper.getPaper_height();
            int paperLeftMargin = infoPaper.getLeftMargin_border();
            int paperTopMargin = infoPaper.getTopMargin_border();
            int paperWidthWithMargin = infoPaper.getPaper_width_boder();
            int paperHeightWithMargin = infoPaper.getPaper_height_boder();
            mPreviewPosition.setPaperSize(paperWidth, paperHeight, paperLeftMargin, paperTopMargin,
                    paperWidthWithMargin, paperHeightWithMargin,
                    -infoPaper.getLeftMargin(), -infoPaper.getTopMargin(),
                    infoPaper.getPaper_width_boderless(), infoPaper.getPaper_height_boderless()
            );
            mIsPrintPositionResetRequired = true;
        }
    }

    /**
     * Each matrix is a 4×5 array in the layout ColorMatrix expects. This one is the identity and
     * leaves colors unchanged.
     */
    private static final float[] colorMatrix = {
            1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };

    /**
     * Every color row has the same weights, so red, green and blue come out equal and the result
     * is gray; alpha passes through.
     */
    private static final float[] monoMatrix = {
            0.298912f, 0.586611f, 0.114478f, 0f, 0f,
            0.298912f, 0.586611f, 0.114478f, 0f, 0f,
            0.298912f, 0.586611f, 0.114478f, 0f, 0f,
            0.000000f, 0.000000f, 0.000000f, 1f, 0.0f
    };

    private static final float[] sepiaMatrix = {
            0.11747242f, 0.45110387f, 0.021636343f, 0f, 0f,
            0.10432029f, 0.40241516f, 0.019232305f, 0f, 0f,
            0.050217215f, 0.31325027f, 0.014996618f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
    };

    /**
     * The index matches the color codes that setColor accepts.
     */
    private static final ColorMatrixColorFilter[] COLOR_FILTER =
            {
                    new ColorMatrixColorFilter(new ColorMatrix(colorMatrix)),
                    new ColorMatrixColorFilter(new ColorMatrix(monoMatrix)),
                    new ColorMatrixColorFilter(new ColorMatrix(sepiaMatrix))
            };

    /**
     * 0 selects unchanged color and 1 selects gray. Any other value keeps the previous filter. The
     * view is not redrawn here.
     */
    public void setColor(int color) {
        ColorMatrixColorFilter colorFilter = null;
        switch (color) {
            case 0:
                colorFilter = COLOR_FILTER[0];
                break;
            case 1:
                colorFilter = COLOR_FILTER[1];
                break;
            default:
                break;
        }
        if (colorFilter != null) {
            mBitmapPaint.setColorFilter(colorFilter);
        }

    }

    /**
     * Rotates the print target and redraws; the listener is not notified.
     */
    public void rotateImageR90() {
        mPreviewPosition.rotateRight90();
        invalidate();
    }

    /**
     * Only stores the path; the next update() loads the bitmap and resets the layout.
     */
    public void setImage(String imageFileName) {
        mImageFileName = imageFileName;
        mIsPrintPositionResetRequired = true;
    }

    public void setPrintTargetSize(int width, int height) {
        mPreviewPosition.setPrtimageActualSize(width, height);
        mIsPrintPositionResetRequired = true;
    }

    /**
     * Needs an image path and a laid-out size. Each call reloads the bitmap.
     */
    public void update() {
        if (mImageFileName == null || getHeight() <= 0 || getWidth() <= 0) {
            return;
        }
        mBitmap = createPreviewBitmap(mImageFileName);

        if (mBitmap == null) {
            return;
        }

        // turn the print target by 90 degrees when its orientation differs from the preview bitmap's
        int prtimageAddRotation = 0;
        int[] prtimageActualSIze = mPreviewPosition.getPrtImageActualSIze();
        // The product is negative only when one shape is landscape and the other portrait. For
        // example, a 1000×700 target and a 600×800 bitmap give 300 × -200 < 0, so rotation 1. A
        // square on either side gives 0, so no rotation.
        int compareResult = (prtimageActualSIze[0] - prtimageActualSIze[1])
                * (mBitmap.getWidth() - mBitmap.getHeight());
        if (compareResult < 0) {
            prtimageAddRotation = 1;
        }

        mPreviewPosition.setPrintTargetAddRotation(prtimageAddRotation);

        if (mIsPrintPositionResetRequired) {
            // setPaperSizeInternal raises the flag again, so the flag is cleared only after this
            // whole sequence. The layout is calculated last, after paper, borderless mode and
            // rotation are applied.
            setPaperSizeInternal(mPapaerSizeId);
            mPreviewPosition.setBorderless(mBorderlessMode);
            mPreviewPosition.resetRotation();
            mPreviewPosition.calcSizeAndPositionOnScreen();
            mIsPrintPositionResetRequired = false;
            updateScale();
        }

        invalidate();
    }

    private Bitmap createPreviewBitmap(String imageFileName) {
        int previewPixelWidth = 600;
        // Bounds requested from ImageUtil.loadBitmap for the preview bitmap.
        int previewPixelHeight = 800;
        Bitmap bitmap = ImageUtil.loadBitmap(imageFileName, previewPixelWidth, previewPixelHeight, true, true);
        return bitmap;
    }

    /**
     * Plain holder for a size, an offset and a rotation.
     */
    public static class SizeAndPosition {
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
        public int rotation;

        public SizeAndPosition() {
        }

        public SizeAndPosition(int w, int h, int x, int y, int angle) {
            width = w;
            height = h;
            offsetX = x;
            offsetY = y;
            rotation = angle;
        }
    }

    /**
     * Recycling frees the pixels at once. Clearing the field makes onDraw skip the image and lets
     * restoreBitmap reload it.
     */
    public void releaseBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    /**
     * Reloads only after a release and does not redraw.
     */
    public void restoreBitmap() {
        if (mBitmap == null && mImageFileName != null) {
            mBitmap = createPreviewBitmap(mImageFileName);
        }
    }


    /**
     * Only a real change marks the layout for reset.
     */
    public void setBorderless(boolean b) {
        if (mBorderlessMode != b) {
            mBorderlessMode = b;
            mIsPrintPositionResetRequired = true;
        }
    }

    public void printPostionResetRequest() {
        mIsPrintPositionResetRequired = true;
    }

    public void setPrttargetScaleChangeListener(PrttargetScaleChangeListener prttargetScaleChangeListener) {
        mPrttargetScaleChangeListener = prttargetScaleChangeListener;
    }

    /**
     * Builds the print layout from the current position and borderless mode.
     */
    public ImageAndLayout getImageAndLayout() {
        ImageAndLayout imageAndLayout = mPreviewPosition.getImageAndLayout(mBorderlessMode);
        return imageAndLayout;
    }

    /**
     * Only the geometry is saved; the bitmap must be reloaded through restoreBitmap or update.
     */
    public void saveInstanceState(Bundle outState, String key) {
        outState.putSerializable(key, mPreviewPosition);
    }

    public void restoreInstanceState(Bundle savedInstanceState, String key) {
        // Clearing the flag keeps the next update() from overwriting the restored position;
        // setters called afterwards raise it again.
        mPreviewPosition = (PreviewPosition) savedInstanceState.getSerializable(key);
        mIsPrintPositionResetRequired = false;
        updateScale();
    }

    public interface PrttargetScaleChangeListener {
        /**
         * Receives the scale after a pinch, a double tap or a layout reset.
         */
        void onPrttargetScaleChange(double currentPrttargetScale);
    }

}
