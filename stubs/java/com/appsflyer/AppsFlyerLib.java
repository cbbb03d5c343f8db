// Stand-in for the AppsFlyer SDK (no registry serves it here): each event is written to the log with its values.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "logEvent " + eventName + " " + eventValues);
    }

    public void setCollectIMEI(boolean collect) {
        Log.i(TAG, "setCollectIMEI " + collect);
    }

    public void setAndroidIdData(String androidId) {
        Log.i(TAG, "setAndroidIdData " + androidId);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        // The listener is never called here; AppsFlyer later reports conversion data or a failure
        // to it.
        Log.i(TAG, "init");
    }

    public void start(Context context) {
        Log.i(TAG, "start");
    }
}
