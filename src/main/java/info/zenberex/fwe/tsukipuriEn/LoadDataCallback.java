/*
 * OkHttp callback used by submit. Failures are only logged. Any response, whatever its status
 * code, has its body read on the worker thread, then LoadDataRunnable loads it into the activity's
 * WebView on the UI thread under the request URL.
 */
package info.zenberex.fwe.tsukipuriEn;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class LoadDataCallback implements Callback {
    final JavaScriptInterface javaScriptInterface;
    final MainActivity activity;
    final String url;

    LoadDataCallback(JavaScriptInterface javaScriptInterface, MainActivity activity, String url) {
        this.javaScriptInterface = javaScriptInterface;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        AppSettings.logWarning("Exception　" + e.toString());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String rtnData = response.body().string();

        activity.runOnUiThread(new LoadDataRunnable(this, rtnData));
    }
}
