/*
 * Holds process-wide static settings and logging helpers for the app. The Context passed to
 * setAppContext backs the preference reads and writes in getSelectedHost, getSelectedRegion and
 * selectServer. The chosen host and region live in the "user_pref" preferences. When no host is
 * stored, getSelectedRegion falls back to the device locale. updateAdUnitIds turns the current
 * region into ad unit IDs and region-prefixed event names, and selectServer moves the Firebase
 * Messaging topic subscription from the old region to the new one.
 */
package info.zenberex.fwe.tsukipuriEn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AppSettings {
    private static final String TAG = "AppSettings";
    public static String rewardedAdUnitId;
    public static String interstitialAdUnitId;
    /**
     * Set by setAppContext and used by every preference method here that takes no Context
     * argument, so it must be set before any of them runs.
     */
    static Context appContext;

    /**
     * Region-prefixed event names filled in by updateAdUnitIds; they stay null until it has run.
     */
    public static String currencyShopEvent;
    public static String insufficientTicketEvent;
    public static String insufficientHpEvent;

    public static void trackEvent(Context context, String id) {
        FirebaseAnalytics.getInstance(context).logEvent(id, null);
    }

    public static void logAppsFlyerEvent(Context context, String id, Map<String, Object> params){
        AppsFlyerLib.getInstance().logEvent(context, id, params);
    }

    public static void logAppStart(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                "user_pref", Context.MODE_PRIVATE);
        // The stored count starts at 0, so the first launch reports start_count 1.
        int launch_count = prefs.getInt("APP_LAUNCH_COUNT", 0) + 1;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("APP_LAUNCH_COUNT", launch_count);
        edit.apply();
        // Hour of day from 0 to 23 with no leading zero, taken in Tokyo time whatever the device
        // zone; 09:30 in Tokyo gives "9".
        SimpleDateFormat sdf = new SimpleDateFormat("H");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String time = sdf.format(new Date(System.currentTimeMillis()));

        Map<String, Object> params = new HashMap<>();
        params.put("start_count", String.valueOf(launch_count));
        params.put("start_time", time);
        AppSettings.logAppsFlyerEvent(context, "start", params);
    }

    public static void logDebug(String string) {
        Log.d(TAG, string);
    }

    public static void logWarning(String string) {
        Log.w(TAG, string);
    }

    public static String getSelectedHost() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "user_pref", Context.MODE_PRIVATE);
        // Returns the base URL saved by selectServer, or null before any server has been chosen;
        // isHostSelected depends on that null.
        return prefs.getString("SELECTED_HOST", null);
    }

    public static String getSelectedRegion() {
        if (isHostSelected()) {
            SharedPreferences prefs = appContext.getSharedPreferences(
                    "user_pref", Context.MODE_PRIVATE);
            return prefs.getString("SELECTED_REGION", null);
        }
        // With no host stored, the locale must equal France or Germany in both language and
        // country, so fr_CA or de_AT fall back to EN.
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.FRANCE)) {
            return "FR";
        }
        if (locale.equals(Locale.GERMANY)) {
            return "DE";
        }
        return "EN";
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void updateAdUnitIds() {
        String region = getSelectedRegion();
        if (region.equals("FR")) {
            rewardedAdUnitId = "YOUR_FR_REWARDED_AD_UNIT_ID";
            interstitialAdUnitId = "YOUR_FR_INTERSTITIAL_AD_UNIT_ID";
        } else if (region.equals("DE")) {
            rewardedAdUnitId = "YOUR_DE_REWARDED_AD_UNIT_ID";
            interstitialAdUnitId = "YOUR_DE_INTERSTITIAL_AD_UNIT_ID";
        } else {
            rewardedAdUnitId = "YOUR_EN_REWARDED_AD_UNIT_ID";
            interstitialAdUnitId = "YOUR_EN_INTERSTITIAL_AD_UNIT_ID";
        }

        // For example, region DE gives DE_CurrencyShop, DE_InsufficientTicket and
        // DE_InsufficientHp.
        currencyShopEvent = region + "_CurrencyShop";
        insufficientTicketEvent = region + "_InsufficientTicket";
        insufficientHpEvent = region + "_InsufficientHp";
    }

    public static boolean isHostSelected() {
        return getSelectedHost() != null;
    }

    public static void selectServer(String region, String host) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                "user_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("SELECTED_HOST", "https://"+host+"/");
        if (isHostSelected()) {
            String oldRegion = prefs.getString("SELECTED_REGION", null);
            // The previous region's push topic is left before the new one is joined.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("region_" + oldRegion);
        }
        FirebaseMessaging.getInstance().subscribeToTopic("region_" + region);
        edit.putString("SELECTED_REGION", region);
        edit.apply();
    }
}
