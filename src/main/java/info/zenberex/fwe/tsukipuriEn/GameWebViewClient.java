package info.zenberex.fwe.tsukipuriEn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameWebViewClient extends WebViewClient {
    /**
     * Extra headers sent with native reloads. They gain X-Open-Social-Id after authentication and
     * the WebView's own request headers on each reload.
     */
    public HashMap<String, String> requestHeaders = new HashMap<>();
	public Context context = null;
	/**
	 * Null until the first response that carries X-Open-Social-Id; after that the header is
	 * ignored, so the id is captured once per client.
	 */
	public String openSocialId = null;
    /**
     * Name-to-value map of every cookie seen in Set-Cookie headers; a later cookie with the same
     * name overwrites the earlier value.
     */
    public HashMap<String, String> cookies = new HashMap<String, String>();

    public GameWebViewClient(WebView view) {
    }

	/* リクエストがページのものか、そうでないかのNativeからの判定 */
	boolean isPageUrl(String url, boolean isMainFrame) {
        String currentServer = AppSettings.getSelectedHost();
        try {
            // Decoded first so that percent-encoded forms match the substring checks below.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) { }
        if (currentServer != null && !url.contains(currentServer)) {
            return false;
        }
        // For subresources, only scripts under /game/, /tapjoy/ or /admob/ count as pages:
        // .../game/main.js is a page, .../lib/util.js is not. Non-script subresources fall through
        // to the checks below.
        if (!isMainFrame) {
            //AJAXからの呼び出しは、JSのみPageと判断
            if (url.endsWith(".js")) {
                if (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/")) {
                    return true;
                }
                return false;
            }
        }
        //静的ファイル郡はPage扱いしない
        if (url.contains("assets/")) {
            return false;
        }
        if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".js") || url.endsWith(".css")) {
            return false;
        }
        return true;
    }
	
	/* レスポンスヘッダ情報からCookieとX-Open-Social-Idを取得 */
	public void handleResponseHeaders(Map<String, List<String>> headers) {
		AppSettings.logDebug(headers.toString());

		if (headers.containsKey("Set-Cookie")) {
            // context must be a MainActivity here.
            MainActivity activity = (MainActivity) context;
			List<String> cookieHeaders = headers.get("Set-Cookie");
			if (cookieHeaders != null && cookies == null) {
                cookies = new HashMap<>();
			}
			for (String cookie : cookieHeaders) {
				// Only the name=value part before the first semicolon is kept, split at the first
				// equals sign. "sid=a=b; Path=/" gives name sid and value a=b, and a bare "flag"
				// gives an empty value.
				String[] cookiePair=cookie.split(";")[0].split("=", 2);
				String cookieValue = cookiePair.length > 1 ? cookiePair[1] : "";
				AppSettings.logDebug("CookieUpdate:" + cookiePair[0] + " = " + cookieValue);
				cookies.put(cookiePair[0], cookieValue);
                // The full header, attributes included, goes into the WebView cookie store under
                // the selected host, so WebView loads send it too.
                if (activity.cookieManager != null) {
                    // セレクトしているドメインを利用
                    activity.cookieManager.setCookie(
                            AppSettings.getSelectedHost(), cookie);
                } else {
                    AppSettings.logDebug("Cookie : notUpdate");
                }
            }
            // flush writes the cookie store to persistent storage once, after all cookies of this
            // response are set.
            if (activity.cookieManager != null) {
                activity.cookieManager.flush();
            }
		}

		// Runs once per client: after openSocialId is set, later responses carrying the header are
		// skipped.
		if (openSocialId == null && headers.containsKey("X-Open-Social-Id")) {
			openSocialId = headers.get("X-Open-Social-Id").get(0);
			
			// サーバ認証
			SharedPreferences prefs = context.getSharedPreferences(
					"user_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// Saved for later launches and added to requestHeaders, so native reloads carry the
			// id.
			edit.putString("X-Open-Social-Id", openSocialId);
			edit.apply();
			requestHeaders.put("X-Open-Social-Id", openSocialId);
			
			MainActivity activity = (MainActivity) context;
            // socialId is assigned on the activity before onAuthenticated is called.
            activity.socialId = openSocialId;
			activity.onAuthenticated();
            activity.setSocialId(openSocialId);

            // The id is also stored as a cookie for the selected host, so requests made by the
            // WebView itself carry it.
            activity.cookieManager.setCookie(
                    AppSettings.getSelectedHost(),
                    "X-Open-Social-Id=" + openSocialId);
            activity.cookieManager.flush();
		}
	}
	
    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // Only page URLs show the loading indicator, so images and scripts do not flash it.
        if (isPageUrl(url, true)) {
            ((MainActivity)context).setLoadingVisible(true);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override public void onPageFinished(WebView view, String url) {
        // Once the region-select page has loaded it gets the current region through its init
        // function, for example javascript:init('DE');. The indicator is hidden here because this
        // branch skips the isPageUrl check.
        if (url.contains("select_region")) {
            String command = "javascript:init('" +
                    AppSettings.getSelectedRegion() + "');";
            MainActivity activity = (MainActivity)context;
            activity.webView.loadUrl(command, null);
            activity.setLoadingVisible(false);
        } else if (isPageUrl(url, true)) {
            ((MainActivity)context).setLoadingVisible(false);
        }
        super.onPageFinished(view, url);
    }
	@SuppressWarnings("deprecation")
    @Override public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
    	// Custom-scheme and mailto URLs are handled in shouldOverrideUrlLoading, so load errors
    	// for them are ignored.
    	if (failingUrl.contains("app-api://") ||
                failingUrl.contains("external-url://") || failingUrl.startsWith("mailto:")) {
    		return ;
    	}
    	// 現在のメッセージを判断するロジック
    	final MainActivity activity = (MainActivity)context;
    	if (activity != null) {
    		activity.setLoadingVisible(false);
    	}
    	
    	Resources rsrc = activity.getResources();
		// String resources are looked up by name at runtime; a name absent from the resources
		// yields id 0, and getString then throws.
		final int mesid = rsrc.getIdentifier("Transmission_error", "string", activity.getPackageName());
		final int notesid = rsrc.getIdentifier("Transmission_error_text", "string", activity.getPackageName());
		final int toptitleid = rsrc.getIdentifier("Title", "string", activity.getPackageName());
		final int reloadmid = rsrc.getIdentifier("Retry", "string", activity.getPackageName());
    	
        // The dialog cannot be cancelled. The positive button goes back to the top page and the
        // negative one reloads the failing URL with requestHeaders.
        new AlertDialog.Builder(context)
        .setTitle(activity.getResources().getString(mesid))
        .setMessage(activity.getResources().getString(notesid))
        .setCancelable(false)
        .setPositiveButton(activity.getResources().getString(toptitleid), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	activity.loadTopPage();
            }
        })
        .setNegativeButton(activity.getResources().getString(reloadmid), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.webView.loadUrl(failingUrl, requestHeaders);
            }
        })
        .show();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @SuppressLint("NewApi")
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
        // The WebView calls this off the UI thread, so every WebView call below is posted back to
        // it.
        final String url = webResourceRequest.getUrl().toString();
        // Non-page requests and app-api calls load normally and also clear awaitingNativeCall.
        if (url == null || !isPageUrl(url, false) || url.contains("app-api://")) {
            awaitingNativeCall = false;
            // Pageリクエスト以外はNormalシーケンス
            return null;
        }
        // POST requests are always left to the WebView.
        if (webResourceRequest.getMethod().equals("POST")) {
            return null;
        }
        // じぶんのしいとだけうわがきする
        if (url.contains("game.studio.example/")) {
            // 同期リクエスト
            WebResourceResponse response = null;
            try {
                if (AppSettings.getSelectedHost() != null && !url.contains("studio.example")) {
                    // ヘッダ取得のみ実行
                    URL headerUrl = new URL(AppSettings.getSelectedHost());
                    HttpURLConnection connection = (HttpURLConnection) headerUrl.openConnection();
                    Map<String, List<String>>headerFields = connection.getHeaderFields();
                    handleResponseHeaders(headerFields);
                    awaitingNativeCall = false;
                    return null;
                }
                final URL requestUrl = new URL(url);

                final HashMap<String, String> headers = requestHeaders;

                final MainActivity activity = (MainActivity) context;

                // Once authenticated, GET pages are not fetched natively; the WebView loads them,
                // and a reload may be queued.
                if (!webResourceRequest.getMethod().equals("POST") && openSocialId != null) {
                    final Map<String,String> currentHeaders = webResourceRequest.getRequestHeaders();
                    AppSettings.logDebug("fuga" + currentHeaders.toString());
                    // The reload fires only when a navigation was just passed through and the URL
                    // is a non-script, non-style page under /game/, /tapjoy/ or /admob/. With the
                    // flag set, .../game/home is reloaded but .../game/app.js is not.
                    if (awaitingNativeCall &&
                            !url.endsWith(".js") && !url.endsWith(".css") &&
                            (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/"))) {
                        activity.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is cleared on the UI thread before the reload, so the
                                // reload's own request does not queue another one.
                                awaitingNativeCall = false;
                                // headers is the same map as requestHeaders, so the WebView's
                                // headers stay in it for later requests.
                                headers.putAll(currentHeaders);
                                AppSettings.logDebug("mu" + headers.toString());
                                activity.webView.loadUrl(url, headers);
                            }
                        });
                    }
                    // Returning null also lets the original request continue in the WebView.
                    return null;
                }

                // Before authentication the page is requested natively so that its response
                // headers can supply cookies and the social id.
                HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setDoOutput(webResourceRequest.getMethod().equals("POST"));

                // The Cookie header comes from the activity's own cookie string, followed by every
                // entry of requestHeaders.
                connection.addRequestProperty("Cookie", activity.getCookieString());
                AppSettings.logDebug("CookieManager: " + CookieManager.getInstance().getCookie(url));

                for(Map.Entry<String, String> set : headers.entrySet()) {
                    connection.addRequestProperty(set.getKey(), set.getValue());
                }

                if (webResourceRequest.getMethod().equals("POST")) {
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                }
                AppSettings.logDebug("ContentType:" + connection.getContentType());

                // getHeaderFields performs the request, so handleResponseHeaders runs before any
                // body is read.
                final Map<String, List<String>>headerFields = connection.getHeaderFields();

                handleResponseHeaders(headerFields);

                // ContentType
                String[] contentTypes = connection.getContentType().split(";");
                connection.connect();

                // contentTypes[0] is the MIME type without parameters: "text/html; charset=UTF-8"
                // gives text/html.
                if (webResourceRequest.getMethod().equals("POST")) {
                    response = new WebResourceResponse(
                            contentTypes[0],
                            connection.getContentEncoding(),
                            connection.getResponseCode(),
                            connection.getResponseMessage(),
                            headers,
                            connection.getInputStream()
                    );
                } else {
                    // コンテンツの読み込みは行わない
                    final Map<String,String> currentHeaders = webResourceRequest.getRequestHeaders();
                    AppSettings.logDebug("fuga" + currentHeaders.toString());

                    if (awaitingNativeCall &&
                            !url.endsWith(".js") && !url.endsWith(".css") &&
                            (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/"))) {
                        activity.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                awaitingNativeCall = false;
                                headers.putAll(currentHeaders);
                                AppSettings.logDebug("mu" + headers.toString());
                                activity.webView.loadUrl(url, headers);
                            }
                        });
                    }
                    // The body is never read; the connection is closed and the WebView loads the
                    // page itself.
                    connection.disconnect();
                    return null;
                }
            } catch (IOException e) {
                // On a network error the trace is printed and the method returns null, so the
                // WebView falls back to its own load.
                e.printStackTrace();
            }
            // Cleared on every path that reaches this line, so a queued reload waits only for the
            // next matching request.
            awaitingNativeCall = false;
            return response;
        } else {
            return null;
        }
    }

    /**
     * Shared between this class's two URL callbacks. shouldOverrideUrlLoading sets it for most
     * URLs and shouldInterceptRequest clears it; while it is true, the next GET to a game page is
     * reloaded with requestHeaders.
     */
    private boolean awaitingNativeCall = false;

    @SuppressWarnings("deprecation")
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
        final String url = webResourceRequest.getUrl().toString();

    	final MainActivity activity = (MainActivity)context;
		AppSettings.logDebug("shouldOverrideUrlLoading: " + url);

		// Cleared on every navigation; an app-api tapjoy check command sets it again.
		activity.loadedRewardKey = "";

        if (url.contains("app-api://")) {
    		String urlRaw = url;
    		try {
                urlRaw = URLDecoder.decode(url, "UTF-8");
    	    } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		
    		// スキーマ判別
    		final String urlString = urlRaw.substring("app-api://".length());

    		AppSettings.logDebug("アプリ連携： " + urlString);
    		// A limit of 0 drops trailing empty fields, so "voice,a," gives two parts.
    		final String[] parts = urlString.split(",", 0);
            // Commands run later on the activity's handler, and the return value below is decided
            // now without waiting for them.
            activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // Each command must carry every field its case reads; for example, tapjoy,check
                // needs a third field for the key.
                switch (parts[0]) {
                    case "tapjoy":
                        if (parts[1].equals("check")) {
                            activity.loadedRewardKey = parts[2];
                            activity.showAdButton(activity.loadedRewardKey);
                        }
                        else if (parts[1].equals("show")) {
                            // The optional fourth field is the reward parameter. Without it the
                            // value is "0", so tapjoy,show,key1 sets rewardParam to 0.
                            if (parts.length > 3) {
                                activity.rewardParam = parts[3];
                            } else {
                                activity.rewardParam = "0";
                            }
                            activity.hideAdButton(parts[2]);
                        }
                        break;
                    case "payment":
                        if (parts[1].equals("setPrice")) {
                            activity.fetchProductPrices();
                        }
                        else {
                            // A purchase first steps the WebView back one page when it can, then
                            // passes fields 1 and 2 to startPurchase.
                            if (activity.webView.canGoBack()) {
                                activity.webView.goBackOrForward(-1);
                            }
                            activity.startPurchase(parts[1], parts[2]);
                        }
                        break;
                    case "push":
                        if (parts.length > 2) {
                            // The third field must be an integer. A positive value picks one of
                            // three variants at random, so push,login,1 may look up
                            // PushMsg_login_2.
                            int asset = Integer.parseInt(parts[2]);
                            AppSettings.trackEvent(context, parts[1]);
                            if (asset > 0) {
                                // 3種パターンをランダムに取得
                                int msgType = new Random().nextInt(3) + 1;
                                AppSettings.logDebug("msgType: " + msgType);
                                int resId = context.getResources().getIdentifier("PushMsg_" + parts[1] + "_" + msgType, "string", context.getPackageName());
                                context.getResources().getString(resId);
                            }
                        }
                        break;
                    case "voice":
                        // cueId stays null when no third field is given.
                        String cueId = null;
                        if (parts.length > 2) {
                            cueId = parts[2];
                        }
                        activity.playVoice(parts[1], cueId);
                        break;
                    case "eventLog":
                        // The command needs an event name, a key and a value; extra fields are
                        // ignored and shorter commands are dropped.
                        if (parts.length >= 4) {
                            Map<String, Object> params = new HashMap<>();
                            params.put(parts[2], parts[3]);
                            AppSettings.logAppsFlyerEvent(activity.getApplicationContext(), parts[1], params);
                        }
                        break;
                    case "server_select":
                        // server_select,list opens the region picker. server_select,REGION,host
                        // stores the choice and then calls onAppStart.
                        if (parts[1].equals("list")) {
                            activity.loadRegionSelect();
                            break;
                        }
                        AppSettings.selectServer(parts[1], parts[2]);
                        activity.onAppStart();
                        break;
                }
            }
            });

        // A server_select with a region returns true to cancel the navigation. server_select alone
        // or with list returns false, so the WebView loads the URL too. Both leave
        // awaitingNativeCall unchanged.
        if (parts[0].equals("server_select")) {
                return parts.length != 1 && !parts[1].equals("list");
            }
            // All other commands cancel the navigation and queue a native reload of the next game
            // page.
            awaitingNativeCall = true;
            return true;
    	} else if (url.startsWith("mailto:")) {
            // メーラーを起動
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            activity.startActivity(intent);
            return true;
    	} else if (url.contains("external-url://")) {
    		String externalUrl = url.substring("external-url://".length());
    		try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
				intent.setClassName("com.android.chrome","com.google.android.apps.chrome.Main");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
			catch (ActivityNotFoundException ex)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
            awaitingNativeCall = true;
            return true;
    	} else {
            // Ordinary links are left to the WebView by returning false, but they still queue the
            // native reload.
            awaitingNativeCall = true;
            return false;
        }
    }
}
