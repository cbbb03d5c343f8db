// Stand-in for the Tapjoy offerwall SDK (no registry serves it here): connecting always succeeds.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    private static final String TAG = "Tapjoy";
    private static boolean connected;

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
            TJConnectListener listener) {
        Log.i(TAG, "connect " + flags.get("TJC_OPTION_USER_ID"));
        // Always succeeds at once; the real SDK connects over the network and may fail.
        connected = true;
        listener.onConnectSuccess();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setActivity(Activity activity) {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
