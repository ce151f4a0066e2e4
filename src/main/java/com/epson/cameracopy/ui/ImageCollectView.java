/*
 * Draws a preview bitmap scaled to fit and centred in the view, and turns touches into crop-corner
 * drags or freehand strokes depending on the mode set by SetViewMode. GetBcscScale and the
 * centring offsets are the only mapping between bitmap and view pixels. Corners and mask outlines
 * are kept in bitmap pixels and mapped out when drawn. Strokes are kept in view pixels and mapped
 * back by GetMaskImage. A touch-down and each finished stroke are sent as messages through the
 * Handler from SetHandler.
 */
package com.epson.cameracopy.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import epson.colorcorrection.ImageCollect;

import java.util.ArrayList;
import java.util.List;

/**
 * The view the crop screen draws into. It shows the preview bitmap fitted to the view and, by
 * mode: 0 the four crop corners, which can be dragged; 1 and 2 the image only; 3 the image with
 * the finger strokes that mark the part to adjust. Corners are kept in preview-bitmap pixels, in
 * the order 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right.
 */
public class ImageCollectView extends View {

    public static final int VIEW_MODE_CROP = 0;
    public static final int VIEW_MODE_ENHANCE = 1;
    public static final int VIEW_MODE_ADJUST_ALL = 2;
    public static final int VIEW_MODE_ADJUST_PART = 3;

    // touch radius of a corner handle, in dp
    private static final float CORNER_TOUCH_RADIUS = 40f;
    /**
     * Radius of the filled corner dots in dp; onDraw multiplies it by the display density, as
     * onTouchEvent does for the touch radius.
     */
    private static final float CORNER_DRAW_RADIUS = 12f;

    /**
     * Null until SetHandler and again after ReleaseResource; while it is null, no message is sent.
     */
    private Handler mHandler = null;
    private int mViewMode = VIEW_MODE_CROP;

    private Bitmap mBitmap = null;
    /**
     * Either null or exactly four points; onDraw, GetCropPoint and the corner hit test index 0 to
     * 3 without further checks.
     */
    private PointF[] mCropPoint = null;
    /**
     * Index of the corner being dragged, or -1 when no drag is in progress.
     */
    private int mDragCorner = -1;

    // strokes in view coordinates relative to the image's top-left corner
    private final List<List<PointF>> mStrokes = new ArrayList<List<PointF>>();
    /**
     * The stroke under the finger, which is also the last entry of mStrokes, so points added to it
     * show at once; null between gestures.
     */
    private List<PointF> mCurrentStroke = null;
    /**
     * Reused by GetMaskImage while the bitmap size is unchanged; the view recycles it on a mode
     * change and in ReleaseResource, so a caller must not keep the returned bitmap past those
     * calls.
     */
    private Bitmap mMaskBitmap = null;
    private List<List<PointF>> mMaskEdge = null;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageCollectView(Context context) {
        super(context);
        init();
    }

    public ImageCollectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageCollectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Line widths are converted from dp once here; the stroke paint's width is set in onDraw
     * because it depends on the current scale.
     */
    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.rgb(0, 160, 233));
        mLinePaint.setStrokeWidth(2 * density);
        mCornerPaint.setStyle(Paint.Style.FILL);
        mCornerPaint.setColor(Color.rgb(0, 160, 233));
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(Color.argb(96, 255, 128, 0));
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        mEdgePaint.setStyle(Paint.Style.STROKE);
        mEdgePaint.setColor(Color.rgb(255, 64, 0));
        mEdgePaint.setStrokeWidth(density);
    }

    public void SetHandler(Handler handler) {
        mHandler = handler;
    }

    /** Hides the hint of the view; the view itself shows none, the screen shows it as a toast. */
    public void MessageOff() {
        invalidate();
    }

    /** Sets the bitmap to show; the corners are kept. */
    public void SetPreviewBitmapAndCropData(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /** Sets the bitmap and its crop corners; without corners the whole bitmap is taken. */
    public void SetPreviewBitmapAndCropData(Bitmap bitmap, PointF[] cropPoint) {
        mBitmap = bitmap;
        // A fresh array is always made, so the caller's points are copied and later drags never
        // move them; only the first four entries of a longer array are used.
        mCropPoint = new PointF[4];
        if (cropPoint != null && cropPoint.length >= 4) {
            for (int i = 0; i < 4; i++) {
                mCropPoint[i] = new PointF(cropPoint[i].x, cropPoint[i].y);
            }
        } else if (bitmap != null) {
            // The default corners sit on the last pixel row and column, e.g. a 640x480 bitmap
            // gives (0,0), (0,479), (639,479), (639,0).
            float w = bitmap.getWidth() - 1;
            float h = bitmap.getHeight() - 1;
            mCropPoint[0] = new PointF(0, 0);
            mCropPoint[1] = new PointF(0, h);
            mCropPoint[2] = new PointF(w, h);
            mCropPoint[3] = new PointF(w, 0);
        } else {
            mCropPoint = null;
        }
        invalidate();
    }

    /** Copies of the four corners, in preview-bitmap pixels; null when there are none. */
    public PointF[] GetCropPoint() {
        PointF[] src = mCropPoint;
        if (src == null) {
            return null;
        }
        PointF[] points = new PointF[4];
        for (int i = 0; i < 4; i++) {
            points[i] = new PointF(src[i].x, src[i].y);
        }
        return points;
    }

    /** Changing the mode drops the strokes, the mask and its outline. */
    public void SetViewMode(int mode) {
        // Any half-done drag or stroke is dropped, so a mode switch in mid-gesture leaves no stale
        // state for the next touch.
        mViewMode = mode;
        mDragCorner = -1;
        mStrokes.clear();
        mCurrentStroke = null;
        mMaskEdge = null;
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        invalidate();
    }

    /** The strokes drawn white on black, the same pixel size as the shown bitmap. */
    public Bitmap GetMaskImage() {
        if (mBitmap == null) {
            return null;
        }
        // The mask is reallocated only when the bitmap's size has changed; otherwise the same
        // bitmap is cleared and redrawn on every call.
        if (mMaskBitmap == null || mMaskBitmap.getWidth() != mBitmap.getWidth()
                || mMaskBitmap.getHeight() != mBitmap.getHeight()) {
            if (mMaskBitmap != null) {
                mMaskBitmap.recycle();
            }
            mMaskBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        mMaskBitmap.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(mMaskBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Strokes are mapped back with 1/scale, so a stroke point at (540, 270) with scale 0.54
        // lands on bitmap pixel (1000, 500); the width is already in bitmap pixels.
        paint.setStrokeWidth(GetBcscStrokeWidth());
        float scale = GetBcscScale();
        for (List<PointF> stroke : mStrokes) {
            canvas.drawPath(makePath(stroke, 1 / scale, 0, 0), paint);
        }
        return mMaskBitmap;
    }

    /** The outlines of the marked part, in preview-bitmap pixels. */
    public void SetMaskEdge(List<List<PointF>> edge) {
        mMaskEdge = edge;
        invalidate();
    }

    /** Copies of all strokes, in view pixels relative to the image's top-left corner. */
    public List<List<PointF>> GetBcscPointArray() {
        List<List<PointF>> array = new ArrayList<List<PointF>>();
        for (List<PointF> stroke : mStrokes) {
            List<PointF> copy = new ArrayList<PointF>();
            for (PointF p : stroke) {
                copy.add(new PointF(p.x, p.y));
            }
            array.add(copy);
        }
        return array;
    }

    /** View pixels per preview-bitmap pixel. */
    public float GetBcscScale() {
        // Falls back to 1 before layout or without a bitmap, so the offsets and the mask mapping
        // stay finite.
        if (mBitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return 1.0f;
        }
        // Fit-inside scale, e.g. a 2000x1500 bitmap in a 1080x1440 view gives min(0.54, 0.96) =
        // 0.54, so the image spans 1080x810.
        return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
    }

    /** The stroke width, in preview-bitmap pixels. */
    public float GetBcscStrokeWidth() {
        return ImageCollect.MASK_LINE_WIDTH;
    }

    public void ReleaseResource() {
        mBitmap = null;
        mHandler = null;
        mStrokes.clear();
        mMaskEdge = null;
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
    }

    /**
     * Requires mBitmap; with the example in GetBcscScale this gives (1080 - 1080) / 2 = 0 across
     * and (1440 - 810) / 2 = 315 down.
     */
    private float offsetX() {
        return (getWidth() - mBitmap.getWidth() * GetBcscScale()) / 2;
    }

    private float offsetY() {
        return (getHeight() - mBitmap.getHeight() * GetBcscScale()) / 2;
    }

    /**
     * Each point is mapped as p * scale + offset; callers pass 1 for the on-screen strokes,
     * 1/scale for the mask and the view scale for the outlines.
     */
    private static Path makePath(List<PointF> points, float scale, float dx, float dy) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = points.get(i).x * scale + dx;
            float y = points.get(i).y * scale + dy;
            if (i == 0) {
                path.moveTo(x, y);
                // a single tap still marks a dot
                path.lineTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        float scale = GetBcscScale();
        float dx = offsetX();
        float dy = offsetY();
        // The scaled canvas is restored at once, so the frame, dots and strokes that follow are
        // drawn in plain view pixels with scale and offsets applied by hand.
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.restore();

        if (mViewMode == VIEW_MODE_CROP && mCropPoint != null) {
            // The corners are joined in their stored order and closed back to corner 0, which
            // gives an outline without crossing while they keep their top-left, bottom-left,
            // bottom-right and top-right places.
            Path frame = new Path();
            for (int i = 0; i < 4; i++) {
                float x = mCropPoint[i].x * scale + dx;
                float y = mCropPoint[i].y * scale + dy;
                if (i == 0) {
                    frame.moveTo(x, y);
                } else {
                    frame.lineTo(x, y);
                }
            }
            frame.close();
            canvas.drawPath(frame, mLinePaint);
            float r = CORNER_DRAW_RADIUS * getResources().getDisplayMetrics().density;
            for (PointF p : mCropPoint) {
                canvas.drawCircle(p.x * scale + dx, p.y * scale + dy, r, mCornerPaint);
            }
        } else if (mViewMode == VIEW_MODE_ADJUST_PART) {
            // The width is in bitmap pixels, so it is scaled on every draw to match the mask; the
            // stroke points are already in view pixels, hence scale 1 plus the offsets.
            mStrokePaint.setStrokeWidth(GetBcscStrokeWidth() * scale);
            for (List<PointF> stroke : mStrokes) {
                canvas.drawPath(makePath(stroke, 1, dx, dy), mStrokePaint);
            }
            if (mMaskEdge != null) {
                for (List<PointF> edge : mMaskEdge) {
                    Path path = makePath(edge, scale, dx, dy);
                    path.close();
                    canvas.drawPath(path, mEdgePaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        float scale = GetBcscScale();
        // Touch points are taken relative to the image's top-left corner but stay in view pixels;
        // dividing by scale gives bitmap pixels.
        float x = event.getX() - offsetX();
        float y = event.getY() - offsetY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(CropImageActivity.MSG_PREVIEW_TOUCH_EVENT_ACTION_DOWN);
                }
                if (mViewMode == VIEW_MODE_CROP && mCropPoint != null) {
                    mDragCorner = -1;
                    // Picks the nearest corner within the radius: best shrinks to each hit's
                    // distance, so a closer later corner wins, and on a tie the higher index wins.
                    // A corner at bitmap (100, 200) with scale 0.5 is tested at (50, 100).
                    float best = CORNER_TOUCH_RADIUS * getResources().getDisplayMetrics().density;
                    for (int i = 0; i < 4; i++) {
                        float d = (float) Math.hypot(mCropPoint[i].x * scale - x, mCropPoint[i].y * scale - y);
                        if (d <= best) {
                            best = d;
                            mDragCorner = i;
                        }
                    }
                    // A touch away from every corner is not consumed, so Android delivers the rest
                    // of that gesture elsewhere.
                    return mDragCorner >= 0;
                } else if (mViewMode == VIEW_MODE_ADJUST_PART) {
                    mCurrentStroke = new ArrayList<PointF>();
                    mCurrentStroke.add(new PointF(x, y));
                    // The stroke joins mStrokes at once, so even a tap without movement marks the
                    // mask.
                    mStrokes.add(mCurrentStroke);
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mViewMode == VIEW_MODE_CROP && mDragCorner >= 0) {
                    // the corner stays on the image
                    mCropPoint[mDragCorner].x = Math.max(0, Math.min(mBitmap.getWidth() - 1, x / scale));
                    // As for x, e.g. y = 900 at scale 0.54 gives about 1667, which is clamped to
                    // 1499 for a 1500-high bitmap.
                    mCropPoint[mDragCorner].y = Math.max(0, Math.min(mBitmap.getHeight() - 1, y / scale));
                    invalidate();
                    return true;
                } else if (mViewMode == VIEW_MODE_ADJUST_PART && mCurrentStroke != null) {
                    mCurrentStroke.add(new PointF(x, y));
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture just as a lift does, so the stroke is kept and edge
                // detection is still requested.
                if (mViewMode == VIEW_MODE_CROP && mDragCorner >= 0) {
                    mDragCorner = -1;
                    invalidate();
                    return true;
                } else if (mViewMode == VIEW_MODE_ADJUST_PART && mCurrentStroke != null) {
                    // Clearing this keeps later moves from extending the finished stroke, which
                    // stays in mStrokes.
                    mCurrentStroke = null;
                    // the finished stroke changes the marked part
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(CropImageActivity.MSG_PREVIEW_EDGE_DETECTION);
                    }
                    return true;
                }
                return false;
        }
        return false;
    }
}
