/*
 * Turns the open property into an activity start or a broadcast, resolving names with findClass.
 * It then keeps starting whatever services and activities were requested until no more are queued.
 * The last activity started is the one reported. A window whose context is not an activity takes
 * the place of that activity's window when save renders the PNG.
 */
package com.dravilix.mobilenumbertrackermap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import devicestub.DeviceProvider;

/**
 * The app's start under Robolectric, the way a person opens it (not part of the normal test run):
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 *       [-Dsim=us] [-Dopen=TrackerSearchScreen | -Dopen=android.intent.action.PHONE_STATE]
 *       [-Dextras=key=value,key=value]
 * It registers the device stand-ins, loads stubs/sample-device-data.txt, sets the SIM country, opens
 * the launcher activity (or the given activity, or sends the given broadcast), runs the main looper,
 * starts what the app asks the system to start, prints the activity that shows and writes a PNG of the
 * window on top to target/screenshots/.
 */
@RunWith(TrackerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The SIM property defaults to "us", and the returned context is used for everything
        // after.
        Context app = DeviceStubs.register(System.getProperty("sim", "us"));
        DeviceProvider.loadSample(app, "stubs/sample-device-data.txt");
        String open = System.getProperty("open", "").trim();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null class means the value is treated as a broadcast action.
        Class<?> target = open.isEmpty() ? null : findClass(open);
        if (target != null) {
            intent = new Intent(app, target);
        } else if (!open.isEmpty()) {
            intent = new Intent(open).setPackage(app.getPackageName());
        }
        // Each comma-separated pair is split at its first '=', so "a=b=c" gives key a with value
        // "b=c". Pairs without '=', such as the empty default, are skipped. Every extra is a
        // string.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }

        Activity showing = null;
        // Activity path: taken when a class was resolved or nothing was given, and the intent then
        // names an explicit component.
        if (target != null || open.isEmpty()) {
            Class<? extends Activity> first = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            showing = Robolectric.buildActivity(first, intent).setup().get();
        } else {
            app.sendBroadcast(intent);
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state != null) { // the device reports the call state to its listeners too
                // Maps the EXTRA_STATE text to a call-state constant. Any other value counts as
                // idle.
                int callState = state.equals(TelephonyManager.EXTRA_STATE_RINGING) ? TelephonyManager.CALL_STATE_RINGING
                        : state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ? TelephonyManager.CALL_STATE_OFFHOOK
                        : TelephonyManager.CALL_STATE_IDLE;
                // Lets the broadcast receivers run before the call state is reported.
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                        .setCallState(callState, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            }
        }
        // Start what the app asked for, as the system would, until nothing more is asked.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass handles one intent, and started services are taken before activities.
            Intent service = shadowOf((android.app.Application) app).getNextStartedService();
            Intent next = service != null ? service
                    : showing != null ? shadowOf(showing).getNextStartedActivity()
                    : shadowOf((android.app.Application) app).getNextStartedActivity();
            // Starts made through the application context are recorded there, not on the showing
            // activity.
            if (next == null && showing != null) {
                next = shadowOf((android.app.Application) app).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            if (Service.class.isAssignableFrom(cls)) {
                // A started service is created and sent one start command. It does not change
                // which activity is showing.
                Robolectric.buildService(cls.asSubclass(Service.class), next).create().startCommand(0, 1);
            } else {
                // Each new activity replaces showing, so the last one started is what is printed
                // and captured.
                showing = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
            }
        }

        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View top = showing != null ? showing.getWindow().getDecorView() : null;
        // If several windows do not belong to an activity, the last one in the list wins.
        for (View window : windows) {
            if (!(window.getContext() instanceof Activity)) {
                top = window; // an overlay the app added over everything
            }
        }
        System.out.println("AppLauncher: showing " + (showing == null ? "no activity" : showing.getClass().getName()));
        if (top != null) {
            // The file is named "overlay" when there is no activity or the top window is not its
            // decor view. Otherwise it takes the activity's simple name, and a later run
            // overwrites it.
            System.out.println("AppLauncher: screenshot " + save(top, showing == null || top != showing.getWindow().getDecorView()
                    ? "overlay" : showing.getClass().getSimpleName()));
        }
    }

    private static Class<?> findClass(String name) {
        // Tries the name as given first, then with the app package in front. For example,
        // "TrackerSearchScreen" and ".TrackerSearchScreen" both give
        // "com.dravilix.mobilenumbertrackermap.TrackerSearchScreen".
        for (String candidate : new String[] {name, "com.dravilix.mobilenumbertrackermap" + (name.startsWith(".") ? "" : ".") + name}) {
            try {
                return Class.forName(candidate);
            } catch (ClassNotFoundException e) {
                // not this one
            }
        }
        return null;
    }

    private static File save(View view, String name) throws Exception {
        // Flushes pending UI work before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        int w = view.getResources().getDisplayMetrics().widthPixels;
        int h = view.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out at the exact display size. With the configured w360dp-h640dp-xhdpi
        // qualifiers, that is 720 by 1280 pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getAbsoluteFile();
    }
}
