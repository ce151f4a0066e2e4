package standin;

/**
 * Stand-in host set-up (not part of the app): Android starts a bound service when a screen calls
 * bindService (the app's print service, EpsonService). Robolectric does that part itself only when
 * asked to: with "robolectric.bindRealServices" set it creates the service named in the manifest,
 * calls onCreate and onBind, hands the binder to the connection on the main looper, and calls
 * onUnbind and onDestroy after the last unbind.
 */
public class BoundServiceHost {

    public static void install() {
        System.setProperty("robolectric.bindRealServices", "true");
    }
}
