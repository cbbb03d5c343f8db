/*
 * Starts MainActivity under Robolectric, optionally with a server already chosen. It serves as the
 * shared launcher for the other tests and as a test that prints the first page loaded and its
 * headers.
 */
package info.zenberex.fwe.tsukipuriEn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app in its host (Robolectric): mvn -q test -Dtest=AppStart [-Dhost=http://127.0.0.1:PORT/ -Dregion=EN]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Stores the selected server when host is given, starts MainActivity and shows its window. */
    static MainActivity launch(String host, String region) {
        // A null host leaves the preferences untouched, so with fresh preferences the activity
        // starts without a chosen server.
        if (host != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit()
                    .putString("SELECTED_HOST", host).putString("SELECTED_REGION", region).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric creates no real surface, so every callback registered on the surface view is
        // told by hand that one was created.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the work the start posted to the main thread before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() {
        MainActivity activity = launch(System.getProperty("host"), System.getProperty("region", "EN"));
        System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("headers: " + shadowOf(activity.webView).getLastAdditionalHttpHeaders());
    }
}
