package info.zenberex.fwe.tsukipuriEn;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** The WebView's part in the tests: requests and links that a page makes. */
final class PageCalls {
    static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The page follows a link; the app's posted work runs. */
    static boolean click(MainActivity activity, String url) {
        boolean handled = activity.webClient.shouldOverrideUrlLoading(activity.webView, request(url, "GET"));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }
}
