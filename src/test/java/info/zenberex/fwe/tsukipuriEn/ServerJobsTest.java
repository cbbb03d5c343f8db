/*
 * Runs MainActivity against a local GameServer started for each test on a free port, serving
 * stubs/server/data and stored as the selected host through launch. Tests reach the app through
 * its WebViewClient, the object bound as "android", links and direct calls. They then check loaded
 * URLs, preferences, files, dialogs, the media player and logs. Work on other threads is awaited
 * with PageCalls, and about:blank is loaded wherever the next load must be told apart from an
 * earlier one.
 */
package info.zenberex.fwe.tsukipuriEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.l_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import server.GameServer;

/** The game server's jobs against its stand-in (stubs/server), selected through SELECTED_HOST. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private GameServer server;
    private String host;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server take any free port, read back through getPort to build host with
        // a trailing slash.
        server = new GameServer(0, Paths.get("stubs/server/data"));
        host = "http://127.0.0.1:" + server.getPort() + "/";
        // Every data source the media player gets reports 1000 ms of duration and no preparation
        // delay, so any sound file can be played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // b_2.addProduct receives both product ids with the price strings the setPrice test
        // expects to see in the page.
        b_2.addProduct("gem_100", "$0.99", 990000, "USD");
        b_2.addProduct("gem_500", "$4.99", 4990000, "USD");
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    private static JavaScriptInterface android(MainActivity activity) {
        // Returns the exact object bound to the page under the name android, cast to the app's
        // interface type.
        return (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("android");
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void networkErrorDialogLoadsTopPageOrRetriesWithHeaders() {
        MainActivity activity = AppStart.launch(host, "EN");
        ShadowWebView webView = shadowOf(activity.webView);

        // A failed game page shows a dialog titled Transmission error, whose positive button reads
        // Title.
        activity.webClient.onReceivedError(activity.webView, -2, "offline", host + "game/shop/list");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Transmission error", shadowOf(dialog).getTitle().toString());
        assertEquals("Title", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Loading about:blank first means the top page seen afterwards can only come from the
        // button click.
        activity.webView.loadUrl("about:blank");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host + "game/top/index", webView.getLastLoadedUrl());

        activity.webClient.onReceivedError(activity.webView, -2, "offline", host + "game/shop/list");
        // The negative button reloads the failed URL itself, again carrying the app header.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host + "game/shop/list", webView.getLastLoadedUrl());
        assertEquals("gl", webView.getLastAdditionalHttpHeaders().get("X-NOVEL-APPLICATION"));
    }

    @Test
    public void networkErrorOfAppLinkShowsNoDialog() {
        MainActivity activity = AppStart.launch(host, "EN");
        activity.webClient.onReceivedError(activity.webView, -10, "unknown scheme", "app-api://voice,stop");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sessionFromGameSiteResponseIsKeptAndSent() {
        // The game site's pages are the studio's own host; the JVM's proxy setting points it at the stand-in.
        MainActivity activity = AppStart.launch("http://en.game.studio.example/", "EN");
        // The proxy properties are set only around the two intercepted loads and cleared in
        // finally, so no later request in the JVM goes through them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            String page = "http://en.game.studio.example/game/top/index";
            activity.webClient.shouldInterceptRequest(activity.webView, PageCalls.request(page, "GET"));
            activity.webClient.shouldInterceptRequest(activity.webView, PageCalls.request(page, "GET"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // The player id is read back from preferences after the responses. It must match the
        // client's header, the activity's socialId and the single connect log line.
        String player = prefs(activity).getString("X-Open-Social-Id", null);
        // The session cookie is kept on the client and also handed to the CookieManager for the
        // game host.
        assertTrue(activity.webClient.cookies.get("session").startsWith("s"));
        assertTrue(CookieManager.getInstance().getCookie("http://en.game.studio.example/").contains("session="));
        assertEquals(player, activity.webClient.requestHeaders.get("X-Open-Social-Id"));
        assertEquals(player, activity.socialId);
        assertEquals(1, ShadowLog.getLogsForTag("Tapjoy").stream().filter(log -> log.msg.equals("connect " + player)).count());
    }

    @Test
    public void postReturnsJsonXmlAndTextToPage() {
        MainActivity activity = AppStart.launch(host, "EN");
        ShadowWebView webView = shadowOf(activity.webView);
        // Each row pairs a URL with the expected start of the script loaded afterwards. JSON
        // becomes res verbatim, followed by the success and complete scripts, one per line. The
        // XML row is compared only up to its object text. The text answer is quoted, and its
        // relative URL is resolved against the selected host.
        String[][] answers = {
                {host + "game/api/status.json", "javascript:var res = {\"hp\":10,\"name\":\"Luna\"};\nok();\ndone();"},
                {host + "game/api/status.xml", "javascript:var res = {\"hp\" : 10, \"name\" : \"Luna's\", }"},
                {"game/api/status.txt", "javascript:var res = \"Welcome back\";\nok();\ndone();"}};
        for (String[] answer : answers) {
            android(activity).post(answer[0], "a=1", "res", "ok();", "ng();", "done();");
            // Waits until any javascript:var res load appears.
            PageCalls.await(() -> String.valueOf(webView.getLastLoadedUrl()).startsWith("javascript:var res"));
            assertTrue(webView.getLastLoadedUrl(), webView.getLastLoadedUrl().startsWith(answer[1]));
            // Resetting to about:blank keeps the next await from matching this row's result.
            activity.webView.loadUrl("about:blank");
        }
    }

    @Test
    public void postSendsSessionAndCsrfTokenOnlyToSelectedHost() throws Exception {
        try (MockWebServer site = new MockWebServer()) {
            site.enqueue(new MockResponse().setBody("{}"));
            site.enqueue(new MockResponse().setBody("{}"));
            site.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            MainActivity activity = AppStart.launch("http://127.0.0.1:" + site.getPort() + "/", "EN");
            activity.webClient.cookies.put("fuel_csrf_token", "tok42");

            android(activity).post("http://127.0.0.1:" + site.getPort() + "/api", "a=1&fuel_csrf_token=", "r", "", "", "");
            RecordedRequest own = site.takeRequest();
            assertEquals("gl", own.getHeader("X-NOVEL-APPLICATION"));
            assertTrue(own.getHeader("Cookie").contains("fuel_csrf_token=tok42"));
            // An empty fuel_csrf_token= parameter is filled from the cookie, so
            // a=1&fuel_csrf_token= becomes a=1&fuel_csrf_token=tok42.
            assertEquals("a=1&fuel_csrf_token=tok42", own.getBody().readUtf8());

            // localhost reaches the same server under another host name. The host check goes by
            // name, so there is no app header and no cookie, and the body is left untouched.
            android(activity).post("http://localhost:" + site.getPort() + "/api", "a=1&fuel_csrf_token=", "r", "", "", "");
            RecordedRequest other = site.takeRequest();
            assertNull(other.getHeader("X-NOVEL-APPLICATION"));
            assertNull(other.getHeader("Cookie"));
            assertEquals("a=1&fuel_csrf_token=", other.getBody().readUtf8());
        }
    }

    @Test
    public void postThatFailsRunsFailedAndComplete() {
        MainActivity activity = AppStart.launch(host, "EN");
        ShadowWebView webView = shadowOf(activity.webView);
        android(activity).post("foo://no/url", "a=1", "res", "ok();", "ng();", "done();");
        // A URL with an unusable scheme fails at once, without waiting, loading the failure script
        // and then the complete script.
        assertEquals("javascript:ng();\ndone();", webView.getLastLoadedUrl());
        activity.webView.loadUrl("about:blank");
        android(activity).post(host + "game/api/missing", "a=1", "res", "ok();", "ng();", "done();");
        // A path the server lacks fails later, so the result is awaited.
        PageCalls.await(() -> webView.getLastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:ng();\ndone();", webView.getLastLoadedUrl());
    }

    @Test
    public void submitShowsAnswerAsHtml() {
        MainActivity activity = AppStart.launch(host, "EN");
        ShadowWebView webView = shadowOf(activity.webView);
        android(activity).submit(host + "game/top/index", "a=1");
        PageCalls.await(() -> webView.getLastLoadDataWithBaseURL() != null);
        // The answer is shown through loadDataWithBaseURL as text/html, with the submitted URL as
        // base.
        assertEquals(host + "game/top/index", webView.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("Top page"));
        assertEquals("text/html", webView.getLastLoadDataWithBaseURL().mimeType);
        ShadowWebView.LoadDataWithBaseURL first = webView.getLastLoadDataWithBaseURL();
        android(activity).submit("game/top/index", "a=1");
        // Waits for a load object other than first. The relative URL gets the selected host as
        // base, like the absolute one.
        PageCalls.await(() -> webView.getLastLoadDataWithBaseURL() != first);
        assertEquals(host + "game/top/index", webView.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void socialStoresIdAndSendsIt() {
        MainActivity activity = AppStart.launch(host, "EN");
        android(activity).social("4711");
        assertEquals("4711", prefs(activity).getString("X-Open-Social-Id", null));
        // loadTopPage then sends the stored id as a request header.
        activity.loadTopPage();
        assertEquals("4711", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-Open-Social-Id"));
    }

    @Test
    public void voicePlayDownloadsMissingSoundsThenPlays() {
        MainActivity activity = AppStart.launch(host, "EN");
        activity.webClient.shouldOverrideUrlLoading(activity.webView,
                PageCalls.request("app-api://voice,play,voice_001.wav", "GET"));
        // Records each distinct progress value of the latest dialog while it is a ProgressDialog,
        // until the player exists. The download also fetches voice_002.wav, though only
        // voice_001.wav was asked for, and lists it in SOUNDFILE_BACKUP.
        List<Integer> progress = PageCalls.observeUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                ? ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() : null, () -> activity.voicePlayer != null);

        assertTrue("bar follows the bytes: " + progress, progress.contains(3000));
        assertEquals(4544, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.voicePlayer.isPlaying());
        assertTrue(activity.getFileStreamPath("voice_002.wav").exists());
        assertTrue(prefs(activity).getString("SOUNDFILE_BACKUP", "").contains("voice_002.wav"));
    }

    @Test
    public void soundDownloadDeletesStaleFilesAndKeepsUnchangedOnes() throws IOException {
        MainActivity activity = AppStart.launch(host, "EN");
        // A first play downloads the full list and fills SOUNDFILE_BACKUP; stop ends playback
        // before the list is edited.
        PageCalls.click(activity, "app-api://voice,play,voice_001.wav");
        PageCalls.await(() -> activity.voicePlayer != null);
        PageCalls.click(activity, "app-api://voice,stop");

        // voice_001 stays as it is on the list; voice_002 is dropped from the backup; a stale file is added.
        SharedPreferences prefs = prefs(activity);
        String backup = prefs.getString("SOUNDFILE_BACKUP", "");
        // second is the text from the first ,{"url" after voice_001 up to, but not including, the
        // backup's last character. It is swapped for an entry naming old.wav, so the saved list
        // holds voice_001.wav and old.wav but not voice_002.wav.
        String second = backup.substring(backup.indexOf(",{\"url\"", backup.indexOf("voice_001")), backup.length() - 1);
        prefs.edit().putString("SOUNDFILE_BACKUP", backup.replace(second,
                ",{\"url\":\"x\",\"fileName\":\"old.wav\",\"size\":\"1\",\"checksum\":\"c\"}")).commit();
        // On disk, voice_002.wav is removed, voice_001.wav gets other content, and old.wav
        // appears.
        activity.deleteFile("voice_002.wav");
        writeFile(activity, "voice_001.wav", "kept");
        writeFile(activity, "old.wav", "stale");

        PageCalls.click(activity, "app-api://voice,play,voice_002.wav");
        PageCalls.await(() -> activity.voicePlayer != null);
        // The next play deletes old.wav and drops it from the list. It leaves voice_001.wav
        // untouched, since its entry is unchanged, and downloads voice_002.wav again at 1544
        // bytes.
        assertFalse(activity.getFileStreamPath("old.wav").exists());
        assertEquals("kept", new String(Files.readAllBytes(activity.getFileStreamPath("voice_001.wav").toPath())));
        assertEquals(1544, activity.getFileStreamPath("voice_002.wav").length());
        assertFalse(prefs.getString("SOUNDFILE_BACKUP", "").contains("old.wav"));
    }

    private static void writeFile(MainActivity activity, String name, String text) throws IOException {
        try (FileOutputStream out = activity.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void voiceStopsAndFollowsPauseAndResume() throws IOException {
        MainActivity activity = AppStart.launch(host, "EN");
        writeFile(activity, "voice_001.wav", "sound");
        PageCalls.click(activity, "app-api://voice,play,voice_001.wav");
        // With the file already on disk, playback starts within the click, without a download.
        assertTrue(activity.voicePlayer.isPlaying());

        // Pausing the activity pauses playback and resuming restarts it; stop then sets
        // voicePlayer to null.
        new Instrumentation().callActivityOnPause(activity);
        assertFalse(activity.voicePlayer.isPlaying());
        new Instrumentation().callActivityOnResume(activity);
        assertTrue(activity.voicePlayer.isPlaying());

        PageCalls.click(activity, "app-api://voice,stop");
        assertNull(activity.voicePlayer);
    }

    @Test
    public void setPriceGivesPagePriceOfEachProduct() {
        MainActivity activity = AppStart.launch(host, "EN");
        PageCalls.click(activity, "app-api://payment,setPrice");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingView).getVisibility());
        List<String> scripts = PageCalls.observeUntil(() -> shadowOf(activity.webView).getLastEvaluatedJavascript(),
                () -> activity.findViewById(R.id.loadingView).getVisibility() == View.GONE);

        // Page indexes 1 and 2 carry the price strings of gem_100 and gem_500.
        assertTrue(scripts.toString(), scripts.contains("javascript:setPrice(1,\"$0.99\");"));
        assertTrue(scripts.toString(), scripts.contains("javascript:setPrice(2,\"$4.99\");"));
    }

    @Test
    public void purchaseStartsBillingFlowThatStandInLeavesUnpaid() {
        MainActivity activity = AppStart.launch(host, "EN");
        PageCalls.click(activity, "app-api://payment,gem_100,pay-1");
        assertTrue(logged("AppSettings", "SkuDetailsが取得できた"));
        // The billing flow starts but no purchase completes, so no PAYMENT_BACKUP entry is
        // written.
        assertNull(prefs(activity).getString("PAYMENT_BACKUP", null));
    }

    @Test
    public void completedPurchaseIsVerifiedConsumedLoggedAndFinished() {
        MainActivity activity = AppStart.launch(host, "EN");
        PageCalls.click(activity, "app-api://payment,gem_100,pay-1");
        // activity.a receives an f_2 and one l_2 for gem_100 with token tok-1. PAYMENT_BACKUP then
        // already names pay-1, and the entry is removed once the buyfinish page loads.
        activity.a(new f_2(0, ""), Collections.singletonList(new l_2(Collections.singletonList("gem_100"), 1, "tok-1")));
        assertTrue(prefs(activity).getString("PAYMENT_BACKUP", "").contains("pay-1"));

        PageCalls.await(() -> (host + "game/shop/buyfinish").equals(shadowOf(activity.webView).getLastLoadedUrl()));
        // The token is consumed, and a purchase event with af_revenue=1 is logged.
        assertTrue(logged("Billing", "consume tok-1"));
        assertTrue(logged("AppsFlyer", "af_purchase"));
        assertTrue(logged("AppsFlyer", "af_revenue=1"));
        assertNull(prefs(activity).getString("PAYMENT_BACKUP", null));
    }

    @Test
    public void refusedReceiptReloadsTopPage() {
        MainActivity activity = AppStart.launch(host, "EN");
        PageCalls.click(activity, "app-api://payment,gem_100,pay-1");
        activity.webView.loadUrl("about:blank");
        // The l_2 here has an empty token, so the top page reloads and nothing is consumed.
        activity.a(new f_2(0, ""), Collections.singletonList(new l_2(Collections.singletonList("gem_100"), 1, "")));

        PageCalls.await(() -> (host + "game/top/index").equals(shadowOf(activity.webView).getLastLoadedUrl()));
        assertFalse(logged("Billing", "consume"));
    }
}
