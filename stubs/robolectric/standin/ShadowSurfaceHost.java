package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stand-in (not part of the app) for the window system's surfaces, on top of Robolectric's
 * ShadowSurfaceView: when a SurfaceView is attached to a window its holder's callbacks get
 * surfaceCreated, then surfaceChanged with the view's size once it is laid out (again when the
 * size changes), and surfaceDestroyed when it is detached. lockCanvas gives a canvas of the
 * surface's size once the surface exists.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceHost extends ShadowSurfaceView {

    private final ScreenHolder mHolder = new ScreenHolder();
    private View.OnLayoutChangeListener mLayoutListener;
    private View.OnAttachStateChangeListener mAttachListener;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ScreenHolder holder = mHolder;
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        if (realView.getWidth() > 0 && realView.getHeight() > 0) {
            holder.changed(realView.getWidth(), realView.getHeight());
        }

        mLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = right - left;
                int h = bottom - top;
                if (w > 0 && h > 0 && (w != oldRight - oldLeft || h != oldBottom - oldTop)) {
                    holder.changed(w, h);
                }
            }
        };
        mAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The surface is destroyed here only when the view is detached, unlike Android,
                // which also destroys it when the view stops being visible.
                v.removeOnLayoutChangeListener(mLayoutListener);
                v.removeOnAttachStateChangeListener(this);
                holder.mFrame = null;
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    callback.surfaceDestroyed(holder);
                }
            }
        };
        realView.addOnLayoutChangeListener(mLayoutListener);
        realView.addOnAttachStateChangeListener(mAttachListener);
    }

    /** The surface: a bitmap of the view's size to draw on. */
    static class ScreenHolder extends FakeSurfaceHolder {
        volatile Rect mFrame;

        void changed(int width, int height) {
            mFrame = new Rect(0, 0, width, height);
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }

        @Override
        public Canvas lockCanvas() {
            Rect frame = mFrame;
            if (frame == null) {
                return null;
            }
            // Each call returns a canvas on a new blank bitmap that nothing here keeps or shows,
            // so what is drawn is lost, unlike Android, where the posted canvas reaches the
            // screen.
            return new Canvas(Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888));
        }

        @Override
        public Rect getSurfaceFrame() {
            Rect frame = mFrame;
            return frame == null ? new Rect() : new Rect(frame);
        }
    }
}
