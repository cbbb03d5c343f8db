/*
 * Shows fetched text as the WebView page, as UTF-8 HTML, with the request URL as base so relative
 * links and scripts resolve against it.
 */
package info.zenberex.fwe.tsukipuriEn;

class LoadDataRunnable implements Runnable {
    final LoadDataCallback loadDataCallback;
    final String data;
    LoadDataRunnable(LoadDataCallback loadDataCallback, String data) {
        this.loadDataCallback = loadDataCallback;
        this.data = data;
    }
    @Override
    public void run() {
        loadDataCallback.activity.webView.loadDataWithBaseURL(loadDataCallback.url, data, "text/html", "utf-8", "");
    }
}
