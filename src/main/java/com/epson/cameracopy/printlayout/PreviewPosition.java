/*
 * Maps a print image placed on an on-screen paper preview to and from paper coordinates in actual
 * units. Callers first set the paper size and margins, the screen size and the image's actual
 * size. calcSizeAndPositionOnScreen then derives the preview scale, centres the paper rectangle on
 * screen, puts the image at the paper's top-left and computes the area it may move in. Moves,
 * zooms and rotations go to the nested PreviewRect, which keeps a centre point and a scaled size.
 * After each of move, setScaleFactor, rotateRight90 and resetRotation, the position is clamped so
 * the image keeps touching that area. getPrintSizeAndPosition and getImageAndLayout divide preview
 * pixels by the scale to give actual units. The two transient Rects are serialized by hand.
 */
package com.epson.cameracopy.printlayout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class PreviewPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Bounds of the user zoom factor; they clamp setScaleFactor and fitSize.
     */
    public static final double MIN_IMAGE_RATE = 0.25;
    public static final double MAX_IMAGE_RATE = 4.0;

    /**
     * Inset in preview pixels. It keeps at least this much of the image overlapping the movable
     * area after clamping.
     */
    private static final int MOVABLE_PREVIE_PIXEL = 10;

    /**
     * Share of the screen the paper may fill on each axis. 0.98 leaves 1% on each side.
     */
    private double mPreviewPaperRate = 0.98;
    /**
     * Preview pixels per actual unit. It stays 0 until calcPreviewPaperSize succeeds, and several
     * methods treat a non-positive value as "not ready".
     */
    private double mActualPreviewRate;

    private boolean mFitSizeMode;
    private boolean mBorderlessMode;
    private int mScreenWidth, mScreenHeight; // screen size （設定時）

    private int mPrtimageActualWidth, mPrtimageActualHeight;

    private int mPaperActualWidth = 210, mPaperActualHeight = 297;
    /**
     * Transient because it is written and read manually in writeObject/readObject.
     */
    private transient Rect mPreviewPaperRect = new Rect(); // preview paper rectangle

    private final PreviewRect mPrtimagePreviewPosition = new PreviewRect(); // preview position of the print image
    private transient Rect mScaledPrtimagePreviewRect = new Rect();

    /**
     * Bordered print area in actual units: its offset from the paper's top-left and its size.
     */
    private int mPaperTo3mActualLeftMargin, mPaperTo3mActualTopMargin, m3mPrintAreaActualWidth, m3mPrintAreaActualHeight;
    private int mBorderlessLeftMargin, mBorderlessTopMargin, mBorderlessDataWidth, mBorderlessDataHeight;
    /**
     * Left, top, right and bottom limits in preview pixels, checked against the image's edges in
     * adjustPrtimagePosition.
     */
    private int[] mPreviewMovableArea = new int[4];

    /**
     * Added to the image's own rotation, modulo 4, in getPrtimageRotation.
     */
    private int mPrintTargetAddRotation; // print target additional rotation (quarter turns)

    public PreviewPosition() {
    }

    public PreviewPosition(final double previewPaperRate) {
        mPreviewPaperRate = previewPaperRate;
    }

    public void setPrtimageActualSize(final int actualWidth, final int actualHeight) {
        mPrtimageActualWidth  = actualWidth;
        mPrtimageActualHeight = actualHeight;
    }

    public int[] getPrtImageActualSIze() {
        final int[] actualSize = { mPrtimageActualWidth, mPrtimageActualHeight };
        return actualSize;
    }

    public void setScreenSize(final int screenWidth, final int screenHeight) {
        mScreenWidth  = screenWidth;
        mScreenHeight = screenHeight;
    }

    /**
     * Refits the paper to a new screen size while keeping the image's offset from the paper, in
     * actual units, unchanged. It does nothing before the first layout, for a zero size, or when
     * the size has not changed.
     */
    public void changeScreenSize(final int screenWidth, final int screenHeight) {
        if (mActualPreviewRate <= 0.0) {
            return; // not ready
        }
        if (screenWidth <= 0 || screenHeight <= 0) {
            return; // no size
        }
        if (mScreenWidth == screenWidth && mScreenHeight == screenHeight) {
            return; // no changed
        }

        mScreenWidth  = screenWidth;
        mScreenHeight = screenHeight;

        // The offset must be taken with the old rate, before calcPreviewPaperSize replaces it. For
        // example, a 50 px offset at rate 2.0 is 25 units, which becomes 75 px at rate 3.0.
        final double oldPaperOffsetX = (double)(mPrtimagePreviewPosition.getLeft() - mPreviewPaperRect.left) / mActualPreviewRate;
        final double oldPaperOffsetY = (double)(mPrtimagePreviewPosition.getTop() - mPreviewPaperRect.top) / mActualPreviewRate;

        calcPreviewPaperSize();

        final int previewPrtimageWidth  = (int)(mPrtimageActualWidth  * mActualPreviewRate);
        final int previewPrtimageHeight = (int)(mPrtimageActualHeight * mActualPreviewRate);
        // setX1Size reapplies the current zoom and rotation. The position is set only afterwards,
        // because setLeft/setTop depend on the scaled size.
        mPrtimagePreviewPosition.setX1Size(previewPrtimageWidth, previewPrtimageHeight);

        mPrtimagePreviewPosition.setLeft(mPreviewPaperRect.left + (int)(mActualPreviewRate * oldPaperOffsetX));
        mPrtimagePreviewPosition.setTop( mPreviewPaperRect.top  + (int)(mActualPreviewRate * oldPaperOffsetY));

        setMovableArea();
    }

    /**
     * Only stores values in actual units. The preview is not recomputed until
     * calcSizeAndPositionOnScreen or changeScreenSize runs.
     */
    public void setPaperSize(
        final int paperWidth,
        final int paperHieght,
        final int bordered3mLeftMargin,
        final int bordered3mTopMargin,
        final int bordered3mPrintableWidth,
        final int bordered3mPrintableHeight,
        final int borderlessLeftMargin,
        final int borderlessTopMargin,
        final int borderlessDataWidth,
        final int borderlessDataHeight)
    {
        assert (bordered3mLeftMargin >= 0 && bordered3mTopMargin >= 0) : "margin must not negative.";
        mPaperActualWidth  = paperWidth;
        mPaperActualHeight = paperHieght;
        mPaperTo3mActualLeftMargin = bordered3mLeftMargin;
        mPaperTo3mActualTopMargin  = bordered3mTopMargin;
        mBorderlessLeftMargin = borderlessLeftMargin;
        mBorderlessTopMargin  = borderlessTopMargin;
        m3mPrintAreaActualWidth = bordered3mPrintableWidth;
        m3mPrintAreaActualHeight = bordered3mPrintableHeight;
        mBorderlessDataWidth = borderlessDataWidth;
        mBorderlessDataHeight = borderlessDataHeight;
    }

    /**
     * Returns the bordered margins and printable size in preview pixels. All values are 0 while
     * the preview rate is unset.
     */
    public int[] getPaperMaginAnd3mPrintableArea() {
        final int reftMargin = (int)(mPaperTo3mActualLeftMargin * mActualPreviewRate);
        final int topMargin  = (int)(mPaperTo3mActualTopMargin  * mActualPreviewRate);
        final int width      = (int)(m3mPrintAreaActualWidth  * mActualPreviewRate);
        final int height     = (int)(m3mPrintAreaActualHeight  * mActualPreviewRate);
        return new int[] {reftMargin, topMargin, width, height};
    }

    /**
     * Order matters: the image is placed relative to the paper rectangle, and the movable area
     * depends on both.
     */
    public void calcSizeAndPositionOnScreen() {
        calcPreviewPaperSize();
        initPreviewPrtimageRect();
        setMovableArea();
    }

    /**
     * In borderless mode the limits are the paper rectangle inset by 10 px. Otherwise they are the
     * printable area inset by 10 px. For example, paper left 100, margin 5 and printable width 300
     * give left 115 and right 100+5+300-10 = 395.
     */
    private void setMovableArea() {
        mPreviewMovableArea[0] = mPreviewPaperRect.left + MOVABLE_PREVIE_PIXEL;
        mPreviewMovableArea[1] = mPreviewPaperRect.top + MOVABLE_PREVIE_PIXEL;
        mPreviewMovableArea[2] = mPreviewPaperRect.right - MOVABLE_PREVIE_PIXEL;
        mPreviewMovableArea[3] = mPreviewPaperRect.bottom - MOVABLE_PREVIE_PIXEL;

        if (!mBorderlessMode) {
            final int[] val = getPaperMaginAnd3mPrintableArea();
            mPreviewMovableArea[0] += val[0];
            mPreviewMovableArea[1] += val[1];
            mPreviewMovableArea[2] = (mPreviewPaperRect.left + val[0] + val[2]) - MOVABLE_PREVIE_PIXEL;
            mPreviewMovableArea[3] = (mPreviewPaperRect.top + val[1] + val[3]) - MOVABLE_PREVIE_PIXEL;
        }
    }

    private void initPreviewPrtimageRect() {

        // Skipped until the paper rectangle and the image size are known. Otherwise it resets zoom
        // to 1 and rotation to 0.
        if (mPreviewPaperRect.right <= 0 || mPreviewPaperRect.width() <= 0 ||
                mPrtimageActualWidth <= 0 || mPrtimageActualHeight <= 0)
        {
            return;
        }

        mFitSizeMode = false;

        mPrtimagePreviewPosition.setScale(1.0);
        mPrtimagePreviewPosition.resetRotate();

        // Adding 0.5 rounds to the nearest pixel. changeScreenSize truncates instead.
        final int previewPrtimageWidth  = (int)(mPrtimageActualWidth * mActualPreviewRate  + 0.5);
        final int previewPrtimageHeight = (int)(mPrtimageActualHeight * mActualPreviewRate + 0.5);
        mPrtimagePreviewPosition.setX1Size(previewPrtimageWidth, previewPrtimageHeight);

        mPrtimagePreviewPosition.setLeft(mPreviewPaperRect.left);
        mPrtimagePreviewPosition.setTop( mPreviewPaperRect.top);
    }

    /**
     * Example: a 1000x1600 screen gives 980x1568 usable. Paper 210x297 gives rates 4.667 and
     * 5.279, so 4.667 is used. The rectangle is 980x1386 and is offset to (10, 107) to centre it.
     */
    private void calcPreviewPaperSize() {

        if (mScreenWidth <= 0 || mScreenHeight <= 0 ||
                mPaperActualWidth <= 0 || mPaperActualHeight <= 0)
        {
            return;
        }

        mFitSizeMode = false;

        final double mx = (double)mScreenWidth * mPreviewPaperRate;
        final double my = (double)mScreenHeight * mPreviewPaperRate;

        final double rateX = mx / (double)mPaperActualWidth;
        final double rateY = my / (double)mPaperActualHeight;

        mActualPreviewRate = Math.min(rateX, rateY);

        // Clearing left/top to 0 makes right/bottom equal to width/height before offsetTo moves
        // the rectangle into place.
        mPreviewPaperRect.setEmpty();

        mPreviewPaperRect.right  = (int)(mPaperActualWidth  * mActualPreviewRate);
        mPreviewPaperRect.bottom = (int)(mPaperActualHeight * mActualPreviewRate);

        final int ox = (mScreenWidth  - mPreviewPaperRect.right) / 2;
        final int oy = (mScreenHeight - mPreviewPaperRect.bottom) / 2;
        mPreviewPaperRect.offsetTo(ox, oy);
    }

    /**
     * x and y are deltas in preview pixels. The result is clamped to the movable area.
     */
    public void move(int x, int y) {

        mPrtimagePreviewPosition.move(x, y);

        adjustPrtimagePosition();
    }

    public Rect getPreviewPaperRect() {
        return mPreviewPaperRect;
    }

    /**
     * The same Rect instance is refilled and returned on every call.
     */
    public Rect getPreviewPrtimageRect() {
        mScaledPrtimagePreviewRect.left   = mPrtimagePreviewPosition.getLeft();
        mScaledPrtimagePreviewRect.right  = mPrtimagePreviewPosition.getRight();
        mScaledPrtimagePreviewRect.top    = mPrtimagePreviewPosition.getTop();
        mScaledPrtimagePreviewRect.bottom = mPrtimagePreviewPosition.getBottom();

        return mScaledPrtimagePreviewRect;
    }

    public int getPrtimageRotation() {
        // Masking with 3 gives the sum modulo 4. For example, 3 + 2 = 5 becomes 1.
        int res = (mPrtimagePreviewPosition.getRotation() + mPrintTargetAddRotation) & 0x03;
        return res;
    }

    public void rotateRight90() {
        mPrtimagePreviewPosition.rotateRight90();

        adjustPrtimagePosition();
    }

    public void resetRotation() {
        mPrtimagePreviewPosition.resetRotate();

        adjustPrtimagePosition();
    }

    public void setPrintTargetAddRotation(final int printTargetAddRotation) {
        mPrintTargetAddRotation = printTargetAddRotation;
    }

    public double getCurrentPrttargetScale() {
        return mPrtimagePreviewPosition.getScale();
    }

    // setScaleFactor  0.25 - 4.0
    public void setScaleFactor(double scaleFactor) {
        // The factor is relative to the image at its actual size times the preview rate.
        if (scaleFactor < MIN_IMAGE_RATE) {
            scaleFactor = MIN_IMAGE_RATE;
        } else if (scaleFactor > MAX_IMAGE_RATE) {
            scaleFactor = MAX_IMAGE_RATE;
        }

        mPrtimagePreviewPosition.setScale(scaleFactor);

        adjustPrtimagePosition();
    }

    /**
     * Each edge is checked separately, so the image may stick out past the paper but cannot leave
     * the movable area entirely. The checks use the limits from the last setMovableArea.
     */
    private void adjustPrtimagePosition() {
        if (mPrtimagePreviewPosition.getRight() < mPreviewMovableArea[0]) {
            mPrtimagePreviewPosition.setRight(mPreviewMovableArea[0]);
        }

        if (mPrtimagePreviewPosition.getBottom() < mPreviewMovableArea[1]) {
            mPrtimagePreviewPosition.setBottom(mPreviewMovableArea[1]);
        }

        if (mPrtimagePreviewPosition.getLeft() > mPreviewMovableArea[2]) {
            mPrtimagePreviewPosition.setLeft(mPreviewMovableArea[2]);
        }

        if (mPrtimagePreviewPosition.getTop() > mPreviewMovableArea[3]) {
            mPrtimagePreviewPosition.setTop(mPreviewMovableArea[3]);
        }

        mFitSizeMode = false;
    }

    public void resetPrtimagePosition() {
        initPreviewPrtimageRect();
    }

    /**
     * Returns null before layout. Width, height and offsets are in actual units, with offsets
     * measured from the paper's top-left.
     */
    public PreviewView.SizeAndPosition getPrintSizeAndPosition() {
        if (mActualPreviewRate <= 0.0) {
            return null; // パラメータ設定前
        }

        final PreviewView.SizeAndPosition printSizeAndPosition = new PreviewView.SizeAndPosition(
                (int)(mPrtimagePreviewPosition.getWidth() / mActualPreviewRate),
                (int)(mPrtimagePreviewPosition.getHeight() / mActualPreviewRate),
                (int)(((double)(mPrtimagePreviewPosition.getLeft() - mPreviewPaperRect.left) / mActualPreviewRate)),
                (int)(((double)(mPrtimagePreviewPosition.getTop() - mPreviewPaperRect.top) / mActualPreviewRate)),
                getPrtimageRotation());

        return printSizeAndPosition;
    }

    public ImageAndLayout getImageAndLayout(final boolean borderless) {
        if (mActualPreviewRate <= 0.0) {
            return null; // パラメータ設定前
        }

        final ImageAndLayout imageAndLayout = new ImageAndLayout();

        double offsetX, offsetY;
        // Borderless offsets add the borderless margins, while bordered offsets subtract the
        // printable-area margins. For example, an image 20 units from the paper edge with a left
        // margin of 3 gets offset 17.
        if (borderless) {
            imageAndLayout.setLayoutAreaSize(mBorderlessDataWidth, mBorderlessDataHeight);
            offsetX = ((double)(mPrtimagePreviewPosition.getLeft() - mPreviewPaperRect.left) / mActualPreviewRate)  + mBorderlessLeftMargin;
            offsetY = ((double)(mPrtimagePreviewPosition.getTop() - mPreviewPaperRect.top) / mActualPreviewRate)  +  mBorderlessTopMargin;
        } else { // within-margin
            imageAndLayout.setLayoutAreaSize(m3mPrintAreaActualWidth, m3mPrintAreaActualHeight);
            offsetX = ((double)(mPrtimagePreviewPosition.getLeft() - mPreviewPaperRect.left) / mActualPreviewRate)  - mPaperTo3mActualLeftMargin;
            offsetY = ((double)(mPrtimagePreviewPosition.getTop() - mPreviewPaperRect.top) / mActualPreviewRate)  -  mPaperTo3mActualTopMargin;
        }

        imageAndLayout.setLayout(mPrtimagePreviewPosition.getWidth() / mActualPreviewRate,
                mPrtimagePreviewPosition.getHeight() / mActualPreviewRate,
                offsetX, offsetY,
                getPrtimageRotation());

        return imageAndLayout;
    }

    /**
     * Keeps the centre rather than the corner, so zooming and rotating keep the image centred in
     * place.
     */
    static class PreviewRect implements Serializable {
        private static final long serialVersionUID = 1L;

        private int mCx, mCy; // center position
        /**
         * Image size in preview pixels at zoom 1.0 with no rotation. The scaled size is always
         * derived from it in setScale.
         */
        private int mX1Width, mX1Height; // 0 degree, scale 1.0 wid/height
        private int mScaledWidth, mScaledHeight; // current, scale and rotation applied
        private int mRotation; // 0..3
        private double mScale = 1.0;

        public PreviewRect() {
        }

        public final void setX1Size(final int srcImageSizeX, final int srcImageSizeY) {
            mX1Width  = srcImageSizeX;
            mX1Height = srcImageSizeY;
            setScale(mScale);
        }

        public final void setLeft(final int parentSidePos) {
            // Uses the same integer half-width as getLeft, so it reads back exactly. For example,
            // width 5 and left 10 give centre 12, and getLeft returns 12 - 2 = 10.
            mCx = mScaledWidth / 2 + parentSidePos;
        }
        public final void setRight(final int parentSidePos) {
            // Puts the right edge at the given position by placing the left edge one scaled width
            // before it.
            setLeft(parentSidePos - mScaledWidth);
        }

        public final void setTop(final int parentSidePos) {
            mCy = mScaledHeight / 2 + parentSidePos;
        }
        public final void setBottom(final int parentSidePos) {
            setTop(parentSidePos - mScaledHeight);
        }

        public int getLeft() {
            return mCx - mScaledWidth / 2;
        }
        public int getRight() {
            return getLeft() + mScaledWidth;
        }
        public int getTop() {
            return mCy - mScaledHeight / 2;
        }
        public int getBottom() {
            return getTop() +  mScaledHeight;
        }

        public int getWidth() {
            return mScaledWidth;
        }
        public int getHeight() {
            return mScaledHeight;
        }

        /**
         * Odd quarter turns swap the scaled width and height. The swap is applied on every call
         * because the scaled values are rebuilt from the unrotated size each time.
         */
        public void setScale(final double scale) {
            mScale = scale;
            mScaledWidth  = (int)(mX1Width * scale);
            mScaledHeight = (int)(mX1Height * scale);

            if ((mRotation & 1) != 0) {
                final int tmp = mScaledWidth;
                mScaledWidth = mScaledHeight;
                mScaledHeight = tmp;
            }
        }
        public double getScale() {
            return mScale;
        }

        public void move(final int dx,  final int dy) {
            mCx += dx;
            mCy += dy;
        }

        public int getRotation() {
            return mRotation;
        }
        /**
         * Keeps the rotation in 0..3. setScale then swaps width and height around the unchanged
         * centre.
         */
        public void rotateRight90() {
            mRotation++;
            if (mRotation >= 4) {
                mRotation = 0;
            }
            setScale(mScale);
        }
        public void resetRotate() {
            mRotation = 0;
            setScale(mScale);
        }
    };

    /**
     * Zooms the image, taking its rotation into account, so it fits the paper, with the result
     * clamped to 0.25–4.0. For example, paper 210x297 and image 100x200 give ratios 2.1 and 1.485,
     * so the zoom is 1.485. The image is then moved to the paper's top-left. The movable-area
     * clamp is not applied here.
     */
    public void fitSize() {
        if (mPrtimageActualWidth <= 0 || mPrtimageActualHeight <= 0) {
            return;
        }

        int w = mPrtimageActualWidth;
        int h = mPrtimageActualHeight;

        final int rotate = mPrtimagePreviewPosition.getRotation();
        if ((rotate & 1) != 0) {
            final int temp = w; w = h; h = temp;
        }

        double rate = (double)mPaperActualWidth / (double)w;
        final double ry = (double)mPaperActualHeight / (double)h;

        if (rate > ry) {
            rate = ry;
        }

        if (rate > MAX_IMAGE_RATE) {
            rate = MAX_IMAGE_RATE;
        }

        if (rate < MIN_IMAGE_RATE) {
            rate = MIN_IMAGE_RATE;
        }

        mPrtimagePreviewPosition.setScale(rate);
        mPrtimagePreviewPosition.setLeft(mPreviewPaperRect.left);
        mPrtimagePreviewPosition.setTop( mPreviewPaperRect.top);

        // Stays true until the next move, zoom, rotation, reset or paper recalculation clears it.
        mFitSizeMode = true;
    }

    public boolean isFitSize() {
        return mFitSizeMode;
    }

    public void setBorderless(final boolean borderless) {
        // Takes effect the next time setMovableArea runs.
        mBorderlessMode = borderless;
    }


    /**
     * The write order must match the read order in readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        out.writeInt(mPreviewPaperRect.left);
        out.writeInt(mPreviewPaperRect.right);
        out.writeInt(mPreviewPaperRect.top);
        out.writeInt(mPreviewPaperRect.bottom);

        out.writeInt(mScaledPrtimagePreviewRect.left);
        out.writeInt(mScaledPrtimagePreviewRect.right);
        out.writeInt(mScaledPrtimagePreviewRect.top);
        out.writeInt(mScaledPrtimagePreviewRect.bottom);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Transient fields come back null after deserialization, so both Rects are rebuilt here.
        mPreviewPaperRect = new Rect();
        mPreviewPaperRect.left = in.readInt();
        mPreviewPaperRect.right = in.readInt();
        mPreviewPaperRect.top = in.readInt();
        mPreviewPaperRect.bottom = in.readInt();

        mScaledPrtimagePreviewRect = new Rect();
        mScaledPrtimagePreviewRect.left = in.readInt();
        mScaledPrtimagePreviewRect.right = in.readInt();
        mScaledPrtimagePreviewRect.top = in.readInt();
        mScaledPrtimagePreviewRect.bottom = in.readInt();
    }
}
