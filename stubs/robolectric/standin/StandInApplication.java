package standin;

import android.app.Application;

/**
 * Stand-in host set-up (not part of the app): the Application that Robolectric runs the app in,
 * named by robolectric.properties. It switches on the host stand-ins for the devices and system
 * parts that Robolectric does not provide by itself.
 */
public class StandInApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BoundServiceHost.install();
        MediaStoreStandIn.install(this);
        CameraDeviceHost.install(this);
        WiFiHost.setUp(this);
    }
}
