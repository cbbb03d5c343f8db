/*
 * Checks what MainActivity does on start and around page loads. It covers which page opens with
 * and without a stored server, the app headers it keeps and sends, how the stored region picks
 * settings and the loading animation, and how a server_select link stores the choice, moves the
 * messaging topic and opens the game.
 */
package info.zenberex.fwe.tsukipuriEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Bundled asset page opened when no server has been chosen yet.
     */
    private static final String REGION_PAGE = "file:///android_asset/html/select_region.html";

    @Test
    public void firstStartBindsInterfaceAndShowsRegionPage() {
        MainActivity activity = AppStart.launch(null, null);

        ShadowWebView webView = shadowOf(activity.webView);
        assertNotNull(webView.getJavascriptInterface("android"));
        // The client keeps the app headers in requestHeaders even before any game page is loaded.
        assertEquals("gl", activity.webClient.requestHeaders.get("X-NOVEL-APPLICATION"));
        assertEquals("1", activity.webClient.requestHeaders.get("X-APPLICATION-VERSION"));
        assertEquals(REGION_PAGE, webView.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.videoSkipButton).getVisibility());
    }

    @Test
    public void startWithSelectedHostLoadsTopPageWithGameHeaders() {
        MainActivity activity = AppStart.launch("http://127.0.0.1:9/", "FR");

        ShadowWebView webView = shadowOf(activity.webView);
        // With a stored host, the start page is that host followed by game/top/index, loaded with
        // the same headers.
        assertEquals("http://127.0.0.1:9/game/top/index", webView.getLastLoadedUrl());
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        assertEquals("gl", headers.get("X-NOVEL-APPLICATION"));
        assertEquals("1", headers.get("X-APPLICATION-VERSION"));
        // The static rewarded unit id follows the stored region, here FR.
        assertEquals("YOUR_FR_REWARDED_AD_UNIT_ID", AppSettings.rewardedAdUnitId);
    }

    @Test
    public void regionPageFinishedCallsInitAndHidesLoading() {
        MainActivity activity = AppStart.launch(null, null);
        activity.webClient.onPageStarted(activity.webView, REGION_PAGE, null);
        activity.webClient.onPageFinished(activity.webView, REGION_PAGE);

        // With no region stored, init is still called with 'EN', and finishing the page hides the
        // loading view.
        assertEquals("javascript:init('EN');", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void serverSelectStoresHostMovesTopicAndStartsApp() {
        MainActivity activity = AppStart.launch(null, null);
        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        assertTrue(PageCalls.click(activity, "app-api://server_select,FR,fr.game.studio.example"));
        assertEquals("https://fr.game.studio.example/", prefs.getString("SELECTED_HOST", null));
        assertEquals("FR", prefs.getString("SELECTED_REGION", null));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("region_FR"));
        assertEquals("https://fr.game.studio.example/game/top/index", shadowOf(activity.webView).getLastLoadedUrl());

        PageCalls.click(activity, "app-api://server_select,DE,de.game.studio.example");
        // Choosing another region drops the previous region topic, so FR is gone once DE is added.
        assertFalse(FirebaseMessaging.getInstance().topics.contains("region_FR"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("region_DE"));

        // The list form returns false, leaving the load to the WebView, and the region page is
        // opened again.
        assertFalse(PageCalls.click(activity, "app-api://server_select,list"));
        assertEquals(REGION_PAGE, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageStartShowsRegionLoadingAnimationAndFinishHidesIt() {
        MainActivity activity = AppStart.launch("http://127.0.0.1:9/", "DE");
        LoadingView loadingView = activity.findViewById(R.id.loadingView);

        activity.webClient.onPageStarted(activity.webView, "http://127.0.0.1:9/game/top/index", null);
        assertEquals(View.VISIBLE, loadingView.getVisibility());
        assertTrue(((AnimationDrawable) loadingView.getDrawable()).isRunning());
        // The animation comes from the region's own drawable, animation_loading_de for DE, and is
        // already running while the page starts.
        assertEquals(R.drawable.animation_loading_de, shadowOf(loadingView.getDrawable()).getCreatedFromResId());

        activity.webClient.onPageFinished(activity.webView, "http://127.0.0.1:9/game/top/index");
        assertEquals(View.GONE, loadingView.getVisibility());
    }
}
