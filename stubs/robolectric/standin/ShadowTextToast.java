package standin;

import android.content.Context;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the Android toast (host behaviour, not part of the app): for an app that targets
 * below API 30, Toast.makeText gives a text toast that carries its view (a layout holding the
 * text view), so Toast.getView() returns it. Robolectric's own toast has no view; this shadow
 * adds it and keeps everything else of ShadowToast.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
            // The view is a bare LinearLayout holding an unstyled TextView, unlike Android, which
            // inflates its own styled toast layout.
            LinearLayout layout = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            layout.addView(message);
            toast.setView(layout);
        }
        return toast;
    }
}
