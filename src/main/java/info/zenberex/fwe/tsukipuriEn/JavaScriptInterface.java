/*
 * Lets JavaScript in the app's WebView make native form POSTs through OkHttp. post hands the reply
 * back to the page as a script that declares a variable and runs caller-supplied success and
 * complete code. submit instead shows the reply as the WebView page through LoadDataCallback. Both
 * resolve relative URLs against AppSettings.getSelectedHost() and attach the activity's headers
 * and session cookies only when the target host matches it. Cookies set by that host's responses
 * flow back through WebViewCookieJar into the activity's cookie map and cookieManager. The context
 * must be a MainActivity, since the request paths cast it.
 */
package info.zenberex.fwe.tsukipuriEn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Xml;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.ContentHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JavaScriptInterface {
    public Context context;

    private WebView webView;
    /**
     * Starts as the constructor's map, but post and submit replace it with
     * activity.webClient.requestHeaders, so after either call social writes into that shared map.
     */
    private HashMap<String, String> extraHeaders;
    /**
     * Same user_pref file that social writes to; its USER-AGENT entry supplies the User-Agent
     * header, null when unset.
     */
    private SharedPreferences pref;
    private ContentHandler xmlHandler;

    public JavaScriptInterface(Context context, WebView webView, HashMap<String, String> extraHeaders){
        this.context = context;
        this.webView = webView;
        this.extraHeaders = extraHeaders;
        this.pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    /**
     * Compares host names only, ignoring case, scheme and port, so the selected host in upper case
     * over https matches the same name in lower case over http on another port. An empty host or
     * an unparsable setting gives false.
     */
    private static boolean isSelectedHost(URL target) {
        try {
            String host = new URL(AppSettings.getSelectedHost()).getHost();
            return host.length() > 0 && host.equalsIgnoreCase(target.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * returnValue, success, failed and complete are JavaScript source fragments spliced unescaped
     * into a javascript: URL. The method returns once the call is enqueued; the page learns the
     * outcome later through success or failed, each followed by complete.
     */
    @JavascriptInterface
    public void post(final String url, final String postData, final String returnValue, final String success, final String failed, final String complete){
        AppSettings.logDebug("post"
                + "\nurl: " + url
                + "\nparam: " + postData
                + "\nreturn_value: " + returnValue
                + "\nsuccess: " + success
                + "\n failed: " + failed
                + "\ncomplete: " + complete);
        try {
            String requestUrl;

            String urlHost = Uri.parse(url).getHost();

            // A URL with a host is used as is; a path such as /api/x is appended to the selected
            // host, and new URL only validates the result so a malformed one reaches the catch and
            // runs failed.
            if (urlHost != null && urlHost.length() > 0) {
                requestUrl = url;
            } else {
                requestUrl = AppSettings.getSelectedHost() + url;
                new URL(requestUrl);
            }

            final MainActivity activity = (MainActivity) this.context;
            OkHttpClient httpClient;

            // リクエストの作成
            // Headers 設定
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(requestUrl);
            extraHeaders = activity.webClient.requestHeaders;
            // Governs both the extra headers and the Cookie header: requests to any other host
            // receive neither.
            boolean sendSession = isSelectedHost(new URL(requestUrl));
            if (sendSession) {
                for(Map.Entry<String, String> entry : extraHeaders.entrySet()){
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            HashMap<String, String> cookies = activity.webClient.cookies;
            StringBuilder cookieList = new StringBuilder();
            boolean hasToken = false;
            String param = postData;
            // Builds the Cookie header as name=value; pairs in map order. With sendSession false
            // it loops an empty map, so no cookie is sent and no token is filled.
            for(Map.Entry<String, String> entry : (sendSession ? cookies : new HashMap<String, String>()).entrySet()){
                cookieList.append(entry.getKey() + "=" + entry.getValue() + ";");
                // Fills an empty CSRF field from the cookie: postData a=1&fuel_csrf_token= with a
                // cookie value abc becomes a=1&fuel_csrf_token=abc. replace changes every
                // occurrence of the prefix. If no field is exactly empty, hasToken stays false and
                // postData is sent unchanged. A null postData throws in split, and the outer catch
                // turns that into failed.
                if(entry.getKey().equals("fuel_csrf_token")){
                    for(String data : postData.split("&")){
                        if(data.startsWith("fuel_csrf_token=")){
                            if(data.equals("fuel_csrf_token=")){
                                if(entry.getKey().equals("fuel_csrf_token")){
                                    hasToken = true;
                                }
                            }
                        }
                    }
                    if(hasToken){
                        param = postData.replace("fuel_csrf_token=", entry.getKey() + "=" + entry.getValue());
                    }
                }
            }
            if (sendSession) {
                requestBuilder.addHeader("Cookie", cookieList.toString());
            }
            // Sent to every host, unlike the headers above.
            requestBuilder.addHeader("User-Agent", pref.getString("USER-AGENT", null));

            RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), param);

            requestBuilder.post(body);

            // A fresh client per call. Its jar never supplies cookies, since the Cookie header
            // above does that, but it records cookies from the selected host's responses.
            httpClient = new OkHttpClient.Builder().cookieJar(new WebViewCookieJar(new java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL), this)).build();
            // Callbacks run on an OkHttp worker thread, so every WebView call below is posted with
            // runOnUiThread.
            httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppSettings.logWarning("Exception　" + e.toString());
                    loadFailed(failed, complete);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx reply closes the response and runs failed and complete; on success
                    // string() reads the whole body and closes it.
                    if (response.isSuccessful()) {
                        String rtnData = response.body().string();
                        AppSettings.logDebug(rtnData);

                        // JSONを変数に代入する
                        if((rtnData.startsWith("<?xml version") == false) && (rtnData.startsWith("{") || rtnData.startsWith("["))){
                            // JSONなので変数に代入
                            try{
                                // Parsing and re-serializing the value means a body that is not
                                // valid JSON runs failed instead of being spliced into the script.
                                rtnData = new JSONTokener(rtnData).nextValue().toString();
                            }catch(JSONException jsonException){
                                AppSettings.logWarning("JSONException　" + jsonException.toString());
                                loadFailed(failed, complete);
                                return;
                            }
                        }else if(rtnData.startsWith("<?xml version")){
                            // XML をJSONに置換する
                            try{
                                XmlPullParser parser = Xml.newPullParser();
                                parser.setInput(new StringReader(rtnData));

                                // Builds a JavaScript object literal rather than strict JSON:
                                // <a>1</a><b>x</b> under a root xml element becomes {"a" : 1, "b"
                                // : "x", } with its trailing comma, and nested <a><b>1</b></a>
                                // becomes {"a" : {"b" : 1, }, }.
                                StringBuilder jsonsb = new StringBuilder();
                                Pattern numRegExp = Pattern.compile("^[0-9]*$");
                                // Stays true until text follows the last end tag, so an element
                                // closed with no text gets the value ''.
                                boolean isFirstAfterText = true;
                                // Tracks the last start or end tag outside the root. A start tag
                                // right after a start tag opens a nested object, and an end tag
                                // right after an end tag closes one.
                                int lastTag = XmlPullParser.START_DOCUMENT;
                                int type = parser.getEventType();
                                // The loop exits before handling END_DOCUMENT, so that branch
                                // below never runs and the closing brace is appended after the
                                // loop.
                                while (type != XmlPullParser.END_DOCUMENT){
                                    if(type == XmlPullParser.START_DOCUMENT){
                                        jsonsb.append("{");
                                    }else if(type == XmlPullParser.END_DOCUMENT){
                                        jsonsb.append("}");
                                    }else if(type == XmlPullParser.START_TAG){
                                        // The root element named xml is skipped so its children
                                        // become top-level keys.
                                        if(parser.getName().equals("xml") == false){
                                            jsonsb.append((lastTag == XmlPullParser.START_TAG ? "{" : "") + JSONObject.quote(parser.getName()) + " : ");
                                            lastTag = type;
                                        }
                                    }else if(type == XmlPullParser.END_TAG){
                                        if(parser.getName().equals("xml") == false){
                                            if(lastTag == XmlPullParser.END_TAG){
                                                jsonsb.append("}, ");
                                            }else if(isFirstAfterText){
                                                jsonsb.append("'', ");
                                            }else{
                                                jsonsb.append(", ");
                                            }
                                            isFirstAfterText = true;
                                            lastTag = type;
                                        }
                                    }else if(type == XmlPullParser.TEXT) {
                                        Matcher matcher = numRegExp.matcher(parser.getText());
                                        // Only unsigned digit strings such as 42 are emitted bare
                                        // as numbers; 4.2 or -1 are quoted as strings.
                                        if(matcher.find()){
                                            jsonsb.append(parser.getText());
                                        }else{
                                            jsonsb.append(JSONObject.quote(parser.getText()));
                                        }
                                        isFirstAfterText = false;
                                    }
                                    type = parser.next();
                                }

                                jsonsb.append("}");
                                rtnData = new String(jsonsb);
                            }catch(XmlPullParserException xmlPullParserException){
                                AppSettings.logWarning("XmlPullParserException　" + xmlPullParserException.toString());
                                loadFailed(failed, complete);
                                return;
                            }catch(Exception exception){
                                AppSettings.logWarning("Exception　" + exception.toString());
                                loadFailed(failed, complete);
                                return;
                            }
                        }else{
                            // Plain text: double quotes become single quotes and newlines are
                            // dropped before quoting, so a body say "hi" followed by a newline
                            // becomes the string literal "say 'hi'".
                            rtnData = JSONObject.quote(rtnData.replaceAll("\"", "'").replaceAll("\n", ""));
                        }
                        // javascript: URL は %XX をデコードするため、データ中の % をエスケープする
                        final String script = "var " + returnValue + " = " + rtnData.replace("%", "%25") + ";\n" + success + "\n" + complete;
                        AppSettings.logDebug(script);

                        // WebView calls must run on the UI thread. With returnValue r, success
                        // ok() and complete done(), the page runs var r = <data>; then ok(), then
                        // done().
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:" + script, null);
                            }
                        });
                    }else{
                        response.close();
                        loadFailed(failed, complete);
                    }
                }
            });
        }catch(MalformedURLException malformedURLException){
            // Covers the URL validation and the host check; like network errors, both catches
            // report to the page through loadFailed.
            AppSettings.logWarning("MalformedURLException　" + malformedURLException.toString());
            loadFailed(failed, complete);
        }catch(Exception exception){
            AppSettings.logWarning("Exception　" + exception.toString());
            loadFailed(failed, complete);
        }
    }

    /**
     * Runs failed, then complete, as one javascript: URL on the UI thread, so it can be called
     * from any thread.
     */
    private void loadFailed(final String failed, final String complete){
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + failed + "\n" + complete, null);
            }
        });
    }

    @JavascriptInterface
    public void social(String socialId){
        // Only the first id is kept: once X-Open-Social-Id is in extraHeaders, later calls do
        // nothing. The id is saved to user_pref and added to the header map, so selected-host
        // requests carry it, then handed to the activity.
        if(extraHeaders.containsKey("X-Open-Social-Id") == false){
            SharedPreferences pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            pref.edit()
                    .putString("X-Open-Social-Id", socialId)
                    .apply();

            extraHeaders.put("X-Open-Social-Id", socialId);

            MainActivity activity = (MainActivity) context;
            activity.socialId = socialId;
            activity.setSocialId(socialId);
        }
    }

    @JavascriptInterface
    public void submit(String url, String postData){
        // Same URL resolution and host check as post, but cookies come from
        // activity.getCookieString() and no CSRF field is filled. Errors here and in
        // LoadDataCallback are only logged and never reported to the page.
        try {
            String requestUrl;

            String urlHost = Uri.parse(url).getHost();

            if (urlHost != null && urlHost.length() > 0) {
                requestUrl = url;
            } else {
                requestUrl = AppSettings.getSelectedHost() + url;
                new URL(requestUrl);
            }

            final MainActivity activity = (MainActivity) this.context;

            final OkHttpClient httpClient;


            // リクエストの作成
            // Headers 設定
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(requestUrl);
            extraHeaders = activity.webClient.requestHeaders;
            if (isSelectedHost(new URL(requestUrl))) {
                for(Map.Entry<String, String> entry : extraHeaders.entrySet()){
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
                requestBuilder.addHeader("Cookie", activity.getCookieString());
            }
            requestBuilder.addHeader("User-Agent", pref.getString("USER-AGENT", null));
            requestBuilder.post(RequestBody.create(postData, MediaType.parse("application/x-www-form-urlencoded")));

            httpClient = new OkHttpClient.Builder().cookieJar(new WebViewCookieJar(new java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL), this)).build();
            httpClient.newCall(requestBuilder.build()).enqueue(new LoadDataCallback(this, activity, requestUrl));
        }catch(MalformedURLException malformedURLException){
            AppSettings.logWarning("MalformedURLException　" + malformedURLException.toString());
        }catch(Exception exception){
            AppSettings.logWarning("Exception　" + exception.toString());
        }
    }

    /**
     * loadForRequest returns no cookies, so OkHttp adds none on its own; outgoing cookies travel
     * only in the Cookie header that post and submit build.
     */
    public class WebViewCookieJar implements CookieJar {
        JavaScriptInterface javaScriptInterface;

        public WebViewCookieJar(java.net.CookieManager cookieHandler, JavaScriptInterface javaScriptInterface) {
            this.javaScriptInterface = javaScriptInterface;
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return new ArrayList<Cookie>();
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {

            // Responses from other hosts, or null arguments, are ignored. For the selected host
            // only each cookie's name and value are kept: they are merged into the map, where a
            // later cookie with the same name overwrites an earlier one, and written to the
            // activity's cookieManager under the selected host.
            if(url == null || newCookies == null || !isSelectedHost(url.url())){
            }else {
                // Cookie をパースして変数に保持する
                MainActivity activity = (MainActivity) javaScriptInterface.context;
                HashMap<String, String> cookies = activity.webClient.cookies;
                // A null map is replaced and then stored back below, so the first saved cookies
                // create it.
                if (cookies == null) {
                    cookies = new HashMap<>();
                }

                for (Cookie c : newCookies) {
                    cookies.put(c.name(), c.value());
                    // CookieManager に保持する
                    activity.cookieManager.setCookie(AppSettings.getSelectedHost(), c.name() + "=" + c.value() + ";");
                }

                // ビュークラスに保持
                activity.webClient.cookies = cookies;
            }
        }
    }
}
