/*
 * Launches MainActivity and feeds links to its WebViewClient as a page would. It then checks what
 * each link leads to: scripts evaluated back into the WebView, fields set on the activity, started
 * intents, and log lines, which serve as the visible trace of the ad, offerwall and analytics
 * calls. Log lines are counted by tag and substring.
 */
package info.zenberex.fwe.tsukipuriEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Rewarded ads, offerwall, analytics and links. */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsLinksTest {
    private static final String HOST = "http://127.0.0.1:9/";

    private static List<String> scriptsAfter(MainActivity activity, String link) {
        // Resets the last evaluated script to an empty string. A script left by an earlier call is
        // then neither reported again nor taken as the value from which observeUntil skips
        // repeats.
        activity.webView.evaluateJavascript("", null);
        activity.webClient.shouldOverrideUrlLoading(activity.webView, PageCalls.request(link, "GET"));
        // Collects each distinct evaluated script while stepping the main looper. It stops as soon
        // as the looper has nothing pending, so the link's work must already be posted.
        return PageCalls.observeUntil(() -> shadowOf(activity.webView).getLastEvaluatedJavascript(),
                () -> shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static long logCount(String tag, String text) {
        // Counts messages under the tag that contain the text anywhere, so "connect" also matches
        // "connect 77".
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void rewardedAdIsOfferedShownAndRewarded() {
        MainActivity activity = AppStart.launch(HOST, "EN");

        assertTrue(scriptsAfter(activity, "app-api://tapjoy,check,InsufficientHp")
                .contains("javascript:tapjoy.InsufficientHpShow();"));
        assertTrue(scriptsAfter(activity, "app-api://tapjoy,check,InsufficientHp")
                .contains("javascript:tapjoy.InsufficientHpShow();"));

        // Showing with amount 5 hides the offer and passes 5 to getHp. The key is region,
        // underscore and placement: "EN" + "_" + "InsufficientHp".
        List<String> scripts = scriptsAfter(activity, "app-api://tapjoy,show,InsufficientHp,5");
        assertTrue(scripts.toString(), scripts.contains("javascript:tapjoy.hide();"));
        assertTrue(scripts.toString(), scripts.contains("javascript:admob.getHp(5)"));
        assertEquals("EN_InsufficientHp", activity.rewardAdKey);
    }

    @Test
    public void rewardedAdLoadedAfterPageMovedOnIsNotOffered() {
        MainActivity activity = AppStart.launch(HOST, "EN");
        activity.webClient.shouldOverrideUrlLoading(activity.webView,
                PageCalls.request("app-api://tapjoy,check,InsufficientTicket", "GET"));
        // Only the first posted task runs before the page moves to the top page. The key is still
        // recorded afterwards, but no Show script may reach the new page.
        shadowOf(Looper.getMainLooper()).runOneTask();
        activity.webClient.shouldOverrideUrlLoading(activity.webView, PageCalls.request(HOST + "game/top/index", "GET"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("EN_InsufficientTicket", activity.rewardAdKey);
        assertFalse(String.valueOf(shadowOf(activity.webView).getLastEvaluatedJavascript()).contains("Show"));
    }

    @Test
    public void offerwallConnectsWithPlayerIdAndShowsPlacement() {
        // commit writes the player id synchronously, before the activity that reads it at start is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", Context.MODE_PRIVATE)
                .edit().putString("X-Open-Social-Id", "77").commit();
        MainActivity activity = AppStart.launch(HOST, "EN");

        assertEquals(1, logCount("Tapjoy", "connect 77"));
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("android"));
        assertEquals("EN_CurrencyShop", activity.placement.getName());
        assertTrue(activity.placement.isContentReady());

        PageCalls.click(activity, "app-api://tapjoy,show,CurrencyShop");
        assertEquals(1, logCount("Tapjoy", "showContent EN_CurrencyShop"));
    }

    @Test
    public void offerwallWithoutPlayerIdDoesNotConnect() {
        MainActivity activity = AppStart.launch(HOST, "EN");
        // Without a stored player id nothing connects and placement stays null.
        assertEquals(0, logCount("Tapjoy", "connect"));
        assertEquals(null, activity.placement);
    }

    @Test
    public void eachStartIsCountedAndLoggedWithTokyoHour() {
        SimpleDateFormat hour = new SimpleDateFormat("H");
        // Formats the current hour in Tokyo time without a leading zero (9, not 09) to match the
        // start_time the second start logs.
        hour.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        AppStart.launch(null, null);
        // A second activity on the same preferences counts as the second start, so
        // APP_LAUNCH_COUNT reads 2.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(2, second.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getInt("APP_LAUNCH_COUNT", 0));
        // Only the second start's event carries start_count=2, hence exactly one match.
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").stream().filter(log -> log.msg.startsWith("logEvent start {")
                && log.msg.contains("start_count=2") && log.msg.contains("start_time=" + hour.format(new Date()))).count());
    }

    @Test
    public void eventLogAndPushLinksAreLogged() {
        MainActivity activity = AppStart.launch(HOST, "EN");
        PageCalls.click(activity, "app-api://eventLog,stage_clear,stage,3");
        PageCalls.click(activity, "app-api://push,hp,1");
        PageCalls.click(activity, "app-api://push,ticket,0");

        // The eventLog link's trailing pair becomes the event's parameters: stage_clear with
        // stage,3 is logged as {stage=3}.
        assertEquals(1, logCount("AppsFlyer", "logEvent stage_clear {stage=3}"));
        assertEquals(1, logCount("FirebaseAnalytics", "logEvent hp"));
        assertEquals(1, logCount("FirebaseAnalytics", "logEvent ticket"));
        assertEquals(1, logCount("AppSettings", "msgType: "));
    }

    @Test
    public void mailtoOpensMailApp() {
        MainActivity activity = AppStart.launch(HOST, "EN");
        assertTrue(PageCalls.click(activity, "mailto:support@studio.example"));
        // The app handles mailto itself by starting a SENDTO activity that carries the same URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:support@studio.example", intent.getDataString());
    }

    @Test
    public void externalUrlOpensInChromeElseAnyBrowser() {
        MainActivity activity = AppStart.launch(HOST, "EN");
        assertTrue(PageCalls.click(activity, "external-url://https://studio.example/news"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://studio.example/news", intent.getDataString());
        assertEquals("com.android.chrome", intent.getComponent().getPackageName());

        // With activity checking on, an intent that no activity resolves cannot be started. Only a
        // generic VIEW handler for this URI is registered, so the package-bound intent cannot
        // start and the app starts an unbound one instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/news")), browser);
        assertTrue(PageCalls.click(activity, "external-url://https://studio.example/news"));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://studio.example/news", intent.getDataString());
        assertEquals(null, intent.getComponent());
    }
}
