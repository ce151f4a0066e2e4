/*
 * Shrinks a one-line text view's font so its text fits the width between the paddings, fitting
 * again whenever the view's size or its text changes. The size read at construction is the upper
 * bound. Each fit starts from that size on a copy of the paint and steps down one pixel at a time,
 * so the text can grow back after it gets shorter.
 */
package epson.print.Util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text size until the text fits the view's width. The size
 * set in the layout is the largest it uses; it never goes below MIN_TEXT_SIZE pixels.
 */
public class FitSizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 8.0f;

    private float mMaxTextSize;

    public FitSizeTextView(Context context) {
        this(context, null);
    }

    public FitSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read only once here, so a smaller size set by an earlier fit never lowers the starting
        // point of the next fit.
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // getWidth() is 0 before the first layout, so text set then is fitted only when
        // onSizeChanged runs.
        fitText(getWidth());
    }

    private void fitText(int viewWidth) {
        int width = viewWidth - getPaddingLeft() - getPaddingRight();
        if (width <= 0 || mMaxTextSize <= 0) {
            return;
        }
        String text = getText().toString();
        // Trying sizes on a copy leaves the paint the view draws with unchanged until a size is
        // chosen.
        Paint paint = new Paint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // The size only falls while it is above 8, so a long text may still be wider than the view
        // at the minimum. For example, a 20 px maximum tries 20, 19, 18 and so on until the text
        // measures no more than width.
        while (size > MIN_TEXT_SIZE && paint.measureText(text) > width) {
            size -= 1.0f;
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
