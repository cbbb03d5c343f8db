/*
 * Plays the page's side in the tests. It builds the WebResourceRequest a load would hand the
 * activity's WebViewClient, follows links through it, and steps the main looper while other
 * threads finish work the app started.
 */
package info.zenberex.fwe.tsukipuriEn;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The WebView's part in the tests: requests and links that a page makes. */
final class PageCalls {
    static WebResourceRequest request(String url, String method) {
        // Each request is a main-frame, user-gesture load with no redirect and no headers.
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
        // Runs every task posted so far and any they post in turn; work still pending on other
        // threads is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Runs the main looper a task at a time while other threads work, until done; returns each new value seen. */
    static <T> List<T> observeUntil(Supplier<T> observed, BooleanSupplier done) {
        List<T> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // After 10 s the call fails, listing the values seen so far.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out; seen " + seen);
            // While nothing is queued, sleeps 10 ms so background threads can post, then checks
            // done again.
            if (looper.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            looper.runOneTask();
            T value = observed.get();
            // Nulls and repeats of the last kept value are skipped, so A, A, null, B, A gives [A,
            // B, A].
            if (value != null && (seen.isEmpty() || !Objects.equals(value, seen.get(seen.size() - 1)))) seen.add(value);
        }
        return seen;
    }

    static void await(BooleanSupplier done) {
        // Nothing is observed, so this only waits.
        observeUntil(() -> null, done);
    }
}
