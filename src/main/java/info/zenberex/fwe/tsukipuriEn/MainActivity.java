/*
 * Runs a WebView-based game shell and connects it to native billing, ads, analytics and audio.
 * onCreate sets up billing, a header map shared by reference with the WebView client, cookies, the
 * JavaScript bridge and the consent check. The intro surface callback then loads either a bundled
 * region-selection page or the game top page on the selected host. Native code calls page
 * functions through evaluateJavascript for prices, ad buttons and rewards. A purchase goes from
 * startPurchase to a product query and the purchase dialog, then to the purchase callback, which
 * saves a PAYMENT_BACKUP record in preferences and posts the receipt to the server for
 * verification. Rewarded ads and the Tapjoy currency-shop placement are keyed by the region plus
 * "_" plus an event key, and are loaded on demand.
 */
package info.zenberex.fwe.tsukipuriEn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.j_2;
import com.android.billingclient.api.k_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.n_2;
import com.android.billingclient.api.o_2;
import com.android.billingclient.api.p_2;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Implements n_2, whose method a near the end of this class receives each purchase list. It also
 * implements TJPlacementListener, whose callbacks report on the currency-shop placement requested
 * in requestTapjoyPlacement.
 */
public class MainActivity extends Activity implements n_2, TJPlacementListener {
    CookieManager cookieManager;

    /**
     * Created in onCreate. Its requestHeaders field holds the same map object as headers, and its
     * cookies map is what getCookieString serialises for native server calls.
     */
    public GameWebViewClient webClient;
    public WebView webView = null;
    private LoadingView loadingView;
    private HttpURLConnection connection = null;
    /**
     * Written unquoted into the reward call built by notifyRewardGranted, so its text is used
     * directly as the JavaScript argument.
     */
    String rewardParam;
    /**
     * Both are set by startPurchase. paymentId goes into the saved purchase backup; productId
     * drives startPurchaseFlow and the revenue lookup after server verification.
     */
    String paymentId;
    String productId;
    /**
     * Maps each product id to a value taken from the product-list response. The value is written
     * as the raw first argument of setPrice, and the map is replaced on every fetchProductPrices
     * response.
     */
    HashMap<String, String> priceMap;
    MediaPlayer bgmPlayer;
    MediaPlayer voicePlayer;
    /**
     * Set only when pauseAudio actually paused a playing player, so resumeAudio restarts just what
     * was audible before the pause.
     */
    boolean bgmWasPlaying;
    boolean voiceWasPlaying;
    /**
     * An empty name means no clip is recorded. playVoice skips a play request whose name equals
     * voiceFileName, and stopVoice resets it to empty.
     */
    String bgmFileName = "";
    String voiceFileName = "";
    String socialId = "";
    /**
     * One map, used for every page load and native OkHttp request. Putting X-Open-Social-Id into
     * it later therefore reaches webClient and the request builders without reassignment.
     */
    private HashMap<String, String> headers;
    private MediaPlayer videoPlayer;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread.
     * It moves UI work out of OkHttp and billing callbacks.
     */
    final Handler handler = new Handler();
    private FirebaseAnalytics analytics;
    private SharedPreferences prefs;
    private ConsentInformation consentInformation;
    /**
     * Event key of the rewarded ad held in rewardedAd. It is written when a load succeeds and
     * cleared after a reward or a dismissal, and it is compared with region + "_" + key strings.
     */
    String rewardAdKey = "";
    /**
     * Used in showLoadedRewardAd. With the region prefix added it must equal rewardAdKey, and it
     * also names the page function that gets called.
     */
    String loadedRewardKey = "";
    private RewardedAd rewardedAd;
    /**
     * Makes onAppStart run the Tapjoy connection and AppsFlyer setup only on its first call.
     */
    boolean appsFlyerInitialized = false;
    private b_2 billingClient;
    /**
     * Set in onCreate and passed as the activity when the purchase dialog is launched from inside
     * the product-query callback.
     */
    static Activity activityInstance;
    /**
     * Currency-shop placement created in requestTapjoyPlacement. It stays null until Tapjoy
     * connects, and hideAdButton uses that to choose between connecting and showing content.
     */
    TJPlacement placement;

    /**
     * Reads this package's versionCode. If the package lookup fails it logs a warning and returns
     * 0. onCreate sends the result as the X-APPLICATION-VERSION header.
     */
    public static int getAppVersionCode(Context context) {
        int ver = 0;
        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            ver = packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            AppSettings.logWarning(e.toString());
        }
        return ver;
    }

    /**
     * Runs when the consent form flow ends, with or without a form error. The error is not
     * examined; ads are initialized only if consent now allows ad requests.
     */
    private void initializeAdsIfAllowed(final FormError formError) {
        if (consentInformation.canRequestAds()) {
            //Google AdMob初期化
            MobileAds.initialize(this, new MobileAdsInitListener(this));
        }
    }


    private void showConsentForm() {
        // Success path of requestConsentInfoUpdate. The form is shown only when consent is
        // required, and initializeAdsIfAllowed runs afterwards in either case.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::initializeAdsIfAllowed);
    }


    /**
     * Consent update failures are swallowed. Ads then start only if the canRequestAds check at the
     * end of onCreate passes.
     */
    private static void onConsentError(final FormError formError) {
    }

    /**
     * 起動時に表示するビデオのサーフェスを作成
     */
    void initSurface() {

        // Registers surfaceCallback. Once the surface exists, its surfaceCreated starts the fade
        // and the startup routing, so this needs the layout set by setContentView.
        surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * 起動時のビデオを再生終了またはスキップしたときの処理
     */
    void onIntroVideoFinished() {
        // The skip button and the fade view are looked up by resource name at runtime rather than
        // through generated ids.
        findViewById(getResources().getIdentifier("videoSkipButton", "id", getPackageName())).setVisibility(View.GONE);
        // Stops a player that is still running. Releasing it is left to surfaceDestroyed.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.stop();
        }
        // If a host is already chosen, the game starts directly; otherwise the bundled
        // region-selection page loads so the user can pick one first.
        if (AppSettings.isHostSelected()) {
            onAppStart();
        } else  {
            loadRegionSelect();
        }

        final ImageView imageView = findViewById(getResources().getIdentifier("videoFadeView", "id", getPackageName()));
        // Fades videoFadeView in from transparent over one second. With fillAfter false, the view
        // returns to its normal alpha when the animation ends, and the end callback then hides it.
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(1000);
        animation.setFillAfter(false);
        imageView.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted through handler so that hiding the video surface and the fade image
                // happens after the animation callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (surfaceView != null) surfaceView.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    // SurfaceHolderへのコールバック
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder,
                                   int format, int width, int height) {
            // 今回は用がないので放置
        }

        // Fades the cover image out after a 500 ms offset over one second. It then calls
        // onIntroVideoFinished at once, which starts its own fade-in on the same image view.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                ImageView imageView = findViewById(getResources().getIdentifier("videoFadeView", "id", getPackageName()));
                Animation animation = new AlphaAnimation(1, 0);
                animation.setStartOffset(500);
                animation.setDuration(1000);
                animation.setFillAfter(true);

                imageView.startAnimation(animation);

                // Startup routing runs as soon as the surface is created, not after any playback
                // completion event.
                onIntroVideoFinished();

            } catch (IllegalArgumentException e) {
                // 例外処理
                e.printStackTrace();
            } catch (SecurityException e) {
                // 例外処理
                e.printStackTrace();
            } catch (IllegalStateException e) {
                // 例外処理
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // リソースを解放
            if (videoPlayer != null) {
                // Releases any video player when the surface goes away. The null assignment makes
                // the check in onIntroVideoFinished skip it.
                videoPlayer.release();
                videoPlayer = null;
            }
        }
    };


    /**
     * ライフサイクル：レジューム直後の処理
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only the players that pauseAudio paused.
        resumeAudio();
    }

    /**
     * ライフサイクル：ポーズ処理
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses audio when the activity leaves the foreground; resumeAudio in onResume undoes it.
        pauseAudio();
    }

    /**
     * 音再生一時停止
     */
    private void pauseAudio() {
        // A player that is not currently playing is left alone and its flag is not set, so it is
        // not started on resume.
        if (bgmPlayer != null) {
            if (bgmPlayer.isPlaying()) {
                bgmPlayer.pause();
                bgmWasPlaying = true;
            }
        }
        if (voicePlayer != null) {
            if (voicePlayer.isPlaying()) {
                voicePlayer.pause();
                voiceWasPlaying = true;
            }
        }
    }

    /**
     * 音再生再開
     */
    private void resumeAudio() {
        // Each flag is cleared right after its restart, so a second resume without a pause does
        // nothing.
        if (bgmPlayer != null) {
            if (bgmWasPlaying) {
                bgmPlayer.start();
                bgmWasPlaying = false;
            }
        }
        if (voicePlayer != null) {
            if (voiceWasPlaying) {
                voicePlayer.start();
                voiceWasPlaying = false;
            }
        }
    }

    /**
     * 音声再生、停止
     *
     * @param _playType   再生状態
     * @param _voiceName  音声ファイル名
     */
    public void playVoice(String _playType, String _voiceName) {

        // Only "play" and "stop" are acted on; any other play type is ignored.
        if (_playType.equals("play")) {

            // A request for the clip recorded in voiceFileName returns at once, so that clip is
            // neither restarted nor stopped.
            if (voiceFileName.equals(_voiceName)) return;

            // Any current voice is stopped before the null check, so a play request without a file
            // name still silences a playing voice.
            stopVoice();

            if (_voiceName == null) {
                AppSettings.logWarning("エラー：ファイル名がない");
                return;
            }

            try {
                // Voice clips are read from app-private storage by file name. A missing file falls
                // through to the download branch below.
                FileInputStream fl = openFileInput(_voiceName);
                voicePlayer = new MediaPlayer();
                voicePlayer.setDataSource(fl.getFD());
                // Routes the hardware volume keys to the music stream while voice plays.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                voicePlayer.setLooping(false);
                // Prepares synchronously on the calling thread and then starts. voiceFileName is
                // recorded only after start returns.
                voicePlayer.prepare();
                voicePlayer.start();

                voiceFileName = _voiceName;
                voiceWasPlaying = false;
                voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AppSettings.logDebug("再生終了");
                    }
                });
            } catch (FileNotFoundException e) {
                // The file is not stored locally yet. It is downloaded from the selected host with
                // the shared headers, and playVoice is retried with the same arguments only if the
                // download reports success and the file then exists.
                e.printStackTrace();
                voicePlayer = null;


                SoundDownloadTask task = new SoundDownloadTask(this);
                task.configure(
                        new SoundDownloadTask.ResultCallback() {
                            @Override
                            public void onResult(Boolean result) {
                                super.onResult(result);
                                AppSettings.logDebug("HTTPFileDownload : 非同期処理が終了しました。");
                                // 非同期処理が全部終わった後に呼び出される
                                if (result) {
                                    AppSettings.logDebug("サウンド読み込み成功");
                                    File file = getFileStreamPath(_voiceName);
                                    if (file.exists()) {
                                        playVoice(_playType, _voiceName);
                                    }
                                } else {
                                    AppSettings.logDebug("サウンド読み込み失敗");
                                }
                            }
                        }, headers);
                task.execute(AppSettings.getSelectedHost()); // ここで非同期処理を開始する。

            } catch (IOException e) {
                // Any other I/O error during player setup is logged and the request is dropped.
                AppSettings.logWarning("Voice再生エラー");
                e.printStackTrace();
            }

        } else if (_playType.equals("stop")) {
            stopVoice();
        }
    }

    /**
     * BGM停止
     */
    private void stopBgm() {
        // Only a player that is currently playing is stopped, reset, released and forgotten.
        // Clearing bgmFileName lets the same file be started again.
        if (bgmPlayer != null) {
            if (bgmPlayer.isPlaying()) {
                bgmPlayer.stop();
                bgmPlayer.reset();
                bgmPlayer.release();
                bgmPlayer = null;
                bgmFileName = "";
                bgmWasPlaying = false;
            }
        }
    }

    /**
     * ボイス停止
     */
    private void stopVoice() {
        // Same rule as stopBgm. Clearing voiceFileName is what lets playVoice start the same clip
        // again instead of returning early.
        if (voicePlayer != null) {
            if (voicePlayer.isPlaying()) {
                voicePlayer.stop();
                voicePlayer.reset();
                voicePlayer.release();
                voicePlayer = null;
                voiceFileName = "";
                voiceWasPlaying = false;
            }
        }

    }

    /**
     * ライフサイクル：開放処理（アプリ終了）
     */
    @Override
    protected void onDestroy() {
        // Destroys the WebView and stops both audio players when the activity is destroyed.
        super.onDestroy();

        if (webView != null) webView.destroy();
        stopBgm();
        stopVoice();
    }


    /**
     * ライフサイクル：生成処理（アプリ起動）
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Blocks the main thread for 1.5 seconds before the theme and layout are applied. An
            // interrupt just ends the wait early.
            Thread.sleep(1500);
        }catch(InterruptedException e){

        }

        // AppTheme is set before setContentView so the inflated views pick it up.
        setTheme(R.style.AppTheme);

        setContentView(R.layout.activity_main);

        // The static activity reference and the AppSettings context are set before the code below
        // that reads them.
        activityInstance = this;
        AppSettings.setAppContext(this);

        //初期化
        initBilling();

        // These private preferences hold the saved social id, the WebView user agent and the
        // PAYMENT_BACKUP purchase record.
        prefs = getSharedPreferences("user_pref",
                Context.MODE_PRIVATE);

        //WEBビュー初期化
        headers = new HashMap<>();
        // These headers go with every page load and native request. The same map object is later
        // given to webClient and to the JavaScript interface.
        headers.put("X-NOVEL-APPLICATION", "gl");
        headers.put("X-APPLICATION-VERSION", String.valueOf(getAppVersionCode(this)));
        headers.put("Access-Control-Allow-Origin", "*");

        //画面初期化
        webView = findViewById(R.id.mainWebView);
        // The client is built around this WebView and receives the shared headers and this
        // activity as its context before it is installed below.
        webClient = new GameWebViewClient(webView);
        webClient.requestHeaders = headers;
        webClient.context = this;


        WebSettings webSettings = webView.getSettings();
        // Pages loaded from file URLs, such as the bundled region page, may not read other file
        // URLs or make cross-origin requests.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);


        cookieManager = CookieManager.getInstance();//クッキーのインスタンスを作成
        cookieManager.setAcceptCookie(true);        //クッキーのアクセスを許可
        cookieManager.acceptCookie();

        // Accepts third-party cookies in this WebView, and file-scheme cookies in general, so
        // bundled pages and the game host can both set them.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        CookieManager.setAcceptFileSchemeCookies(true);


        // A social id saved in an earlier session is added to the headers before the first page
        // load. Without one, the header is absent until setSocialId runs.
        socialId = prefs.getString("X-Open-Social-Id", null);//login name取得
        if (socialId != null) headers.put("X-Open-Social-Id", socialId);

        // Writes the cookie store to persistent storage now rather than waiting for the WebView's
        // own sync.
        cookieManager.flush();

        webView.setWebViewClient(webClient);//シンプルなwebviewクライアント生成
        // Standard caching, JavaScript, window.open and DOM storage are enabled because the game
        // page relies on them.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//キャッシュモード設定　基本キャッシュ利用
        webView.getSettings().setJavaScriptEnabled(true);//JavaScriptの許可
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//javascriptwindow.openの許可
        webView.getSettings().setDomStorageEnabled(true);//ローカルストレージ使用許可


        //javascriptinterfaceクラスWEBｖiewに紐づけ
        JavaScriptInterface jsInterface = new JavaScriptInterface(this, webView, headers);

        // Exposes the interface to page scripts as window.android. onTapjoyConnected later
        // registers a fresh instance under the same name.
        webView.addJavascriptInterface(jsInterface, "android");

        //ローディング処理初期化
        setLoadingVisible(false);

        SharedPreferences.Editor editor = prefs.edit();
        // Takes the default user-agent string from a throwaway WebView, so native OkHttp requests
        // can send the same User-Agent as the page.
        editor.putString("USER-AGENT", new WebView(this).getSettings().getUserAgentString());
        editor.apply();

        //analytics初期化
        this.analytics = FirebaseAnalytics.getInstance(this);

        // Hooks the intro surface. Its creation callback is what starts onIntroVideoFinished and
        // so the rest of startup.
        initSurface();

        //通知同意処理初期化
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Consent info is refreshed asynchronously. The check just below uses the consent state
        // already stored, so on launches where consent was given earlier ads initialize right
        // away; initializeAdsIfAllowed may initialize again once the form flow ends.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                this::showConsentForm,
                MainActivity::onConsentError);

        // リクエストをできるかチェック
        if (consentInformation.canRequestAds()) {
            //AdMob初期化
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }

    }

    /**
     * Loads select_region.html from the app assets. No headers are sent because it is a local
     * file.
     */
    void loadRegionSelect(){
        if (webView != null) {
            final String fileName = "select_region";
            final String filePath = "file:///android_asset/html/" + fileName + ".html";
            webView.loadUrl(filePath);
        }
    }

    /**
     * SNS情報設定
     *
     * @param _socialId SNSID
     */
    void setSocialId(String _socialId) {
        // Adds the id to the shared header map, so later page loads and native requests carry
        // X-Open-Social-Id. The id is not written to preferences here.
        webClient.openSocialId = socialId;
        headers.put("X-Open-Social-Id", _socialId);
        webClient.requestHeaders = headers;
    }

    /**
     * ライフサイクル：スタート
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Forwards the start to Tapjoy and logs the app start through AppSettings.
        Tapjoy.onActivityStart(this);
        AppSettings.logAppStart(this);
    }

    /**
     * ライフサイクル：ストップ
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Forwards the stop to Tapjoy, paired with onActivityStart in onStart.
        Tapjoy.onActivityStop(this);
    }

    /**
     * ライフサイクル：新規インテントの作成
     *
     * @param intent インテント
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * ライフサイクル：再生メソッド
     *
     * @param requestCode コールバックパラメータ
     * @param resultCode  結果
     * @param data        インテントパラメータ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * アプリ開始処理
     */
    void onAppStart() {
        // Refreshes the ad unit ids first, because loadRewardedAd below chooses one of them.
        AppSettings.updateAdUnitIds();

        // On the first call, this connects Tapjoy and starts AppsFlyer; later calls only
        // re-request the Tapjoy placement. The flag is set before any setup, so setup that fails
        // is not retried by a later call.
        if (!appsFlyerInitialized) {
            //appsflyer初期化
            appsFlyerInitialized = true;
            connectTapjoy();
            // Disables IMEI collection and passes the Android ID to AppsFlyer instead.
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AppSettings.logDebug("androidId:" + androidId);
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
            // Every conversion and attribution callback here only logs the data or the error.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    for (String attrName : conversionData.keySet())
                        AppSettings.logDebug("[AppsFlyer] attribute: " + attrName + " = " + conversionData.get(attrName));
                }

                @Override
                public void onConversionDataFail(String error) {
                    AppSettings.logDebug("[AppsFlyer] error getting conversion data: " + error);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        AppSettings.logDebug("[AppsFlyer] attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    AppSettings.logDebug("[AppsFlyer] error onAttributionFailure : " + errorMessage);
                }
            };
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());

            // Starts AppsFlyer tracking for the application after init has registered the
            // listener.
            AppsFlyerLib.getInstance().start(getApplication());
        } else {
            // Tapjoy may already be connected from the first call, so only a fresh placement
            // request is needed.
            requestTapjoyPlacement();
        }


        //インタースティシャル広告（報酬あり）読み込み
        loadRewardedAd(AppSettings.interstitialAdUnitId);

        //TOPページ読み込み
        loadTopPage();
    }


    /**
     * メイン画面をロード
     */
    public void loadTopPage() {
        // Loads the game top page from the selected host with the shared headers. It does nothing
        // before the WebView exists.
        if (webView != null) {
            //メインのwebviewにweb画面表示
            final String filePath = AppSettings.getSelectedHost() + "game/top/index";
            webView.loadUrl(filePath, headers);
        }
    }

    /**
     * Cookie取得
     *
     * @return Cookie
     */
    public String getCookieString() {

        // Joins webClient.cookies as name=value pairs, each followed by a semicolon, in map
        // iteration order. For {a=1, b=2} this gives a=1;b=2; and an empty map gives an empty
        // string.
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> entry : webClient.cookies.entrySet()) {
            cookie.append(entry.getKey() + "=" + entry.getValue() + ";");
        }

        AppSettings.logDebug("Cookie読出");
        return cookie.toString();
    }

    /**
     * ローディング画像表示・非表示
     *
     * @param visible 表示／非表示
     */
    public void setLoadingVisible(boolean visible) {
        // The view is bound on first use. Its touch listener consumes every touch, so the page
        // underneath cannot be tapped while the overlay is shown.
        if (loadingView == null) {

            loadingView = findViewById(R.id.loadingView);
            loadingView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    }
            );
        }
        // Every call hides the view and reloads the region-specific animation. For example, region
        // "Ab" selects drawable animation_loading_ab, which the cast below requires to be an
        // AnimationDrawable.
        loadingView.setVisibility(View.GONE);
        String region = AppSettings.getSelectedRegion().toLowerCase();
        int resId = getResources().getIdentifier("animation_loading_" + region, "drawable", getPackageName());
        loadingView.setImageResource(resId);
        AnimationDrawable loadingAnimation = (AnimationDrawable) loadingView.getDrawable();

        boolean isAnimating = loadingAnimation.isRunning();

        // Starts and shows the overlay only when asked to show and the animation is not running.
        // Stops and hides it only when asked to hide and it is running.
        if (visible && !isAnimating) {

            loadingAnimation.start();
            loadingView.setVisibility(View.VISIBLE);
        } else if (!visible && isAnimating) {
            loadingAnimation.stop();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * データ読み取り
     */
    public String readInputStreamToString(InputStream inputStream) {
        // Reads the whole stream as UTF-8 and appends the platform line separator after every
        // line, including the last: "a\nb" becomes a, separator, b, separator. Any error is logged
        // and the text read so far is discarded, so callers get an empty string.
        String data = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder builder = new StringBuilder();
            String line = reader.readLine();
            String newLine = System.getProperty("line.separator");

            while (line != null) {
                builder.append(line);
                builder.append(newLine);
                line = reader.readLine();
            }
            data = builder.toString();

        } catch (IOException ex) {
            AppSettings.logWarning("IOException　" + ex.toString());
        } catch (Exception e) {
            AppSettings.logWarning("Exception　" + e.toString());
        }
        return data;
    }

    public void fetchProductPrices() {
        // Shows the loading overlay, then fetches the product list off the main thread and fills
        // prices into the page from the billing results.
        setLoadingVisible(true);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The list comes from the selected host, with the shared headers and the
                    // stored WebView user agent.
                    URL productListUrl = new URL(AppSettings.getSelectedHost() + "game/manageapi/productlist");

                    Request.Builder builder = new Request.Builder();
                    builder = builder.url(productListUrl);
                    // Calling removeHeader before addHeader leaves one value per header name.
                    for (String headerKey : headers.keySet()) {
                        builder = builder.removeHeader(headerKey);
                        builder = builder.addHeader(headerKey, headers.get(headerKey));
                    }

                    builder = builder.addHeader("User-Agent", prefs.getString("USER-AGENT", null));

                    OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

                    java.net.CookieManager cookieManager = new java.net.CookieManager();
                    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);


                    //OkHttpClientを生成
                    OkHttpClient okHttpClient = okHttpClientBuilder.build();

                    // enqueue runs the call on OkHttp's own threads, so the callbacks below run
                    // off the main thread and post UI work through handler.
                    Call call = okHttpClient.newCall(builder.build());

                    call.enqueue(new Callback() {
                        //リクエストが失敗したときに呼び出されるコールバックメソッド
                        public void onFailure(Call call, final IOException e) {
                            AppSettings.logWarning("Exception　" + e.toString());
                        }

                        //レスポンスが返ってきたときに呼び出されるコールバックメソッド
                        public void onResponse(Call call, Response response) throws IOException {
                            // An empty body, an unparsable body or a null parse result each ends
                            // by hiding the overlay without querying prices.
                            final String data = readInputStreamToString(response.body().byteStream());
                            if (data.length() > 0) {
                                AppSettings.logDebug("FileList: " + data);
                                priceMap = null;
                                try {
                                    // The body must be a flat JSON object of string values keyed
                                    // by product id. priceMap is reset to null first, so a parse
                                    // failure reads as no data.
                                    Type type = new TypeToken<HashMap<String, String>>() {
                                    }.getType();
                                    priceMap = new Gson().fromJson(data, type);
                                } catch (JsonSyntaxException e) {
                                    // Json変換失敗
                                    AppSettings.logDebug("Json Convert Error: JsonSyntaxException");
                                } catch (JsonParseException e) {
                                    // Json変換失敗
                                    AppSettings.logDebug("Json Convert Error: JsonParseException");
                                }
                                if (priceMap != null) {

                                    // クエリ作成。
                                    List<o_2.b_2> skuList = new ArrayList<> ();

                                    // Each key becomes one product query of type inapp.
                                    for(String key : priceMap.keySet()) {
                                        // 価格情報を問い合わせる商品IDを追加する。
                                        skuList.add(o_2.b_2.a()
                                                .b(key)
                                                .c("inapp").a());
                                    }
                                    o_2 params = o_2.a().b(skuList).a();

                                    // 実際に問い合わせる
                                    billingClient.d(params, new k_2() {

                                        @Override
                                        public void a(f_2 billingResult,
                                                List<j_2> skuDetailsList) {
                                            // Only a result code of 0 with a non-null list counts
                                            // as success. Any other outcome logs and hides the
                                            // overlay.
                                            if (billingResult.b() == 0
                                                    && skuDetailsList != null) {
                                                AppSettings.logDebug("ストアアイテムの取得成功");

                                                // 取得した価格をWEB画面に反映
                                                for (j_2 skuDetails : skuDetailsList) {
                                                    String sku = skuDetails.b();
                                                    String price = skuDetails.a().a();
                                                    // For each returned product, setPrice is called on
                                                    // the main thread with the mapped value as written
                                                    // and the price text JSON-quoted. A key mapped to 3
                                                    // with price text 1.00 gives setPrice(3,"1.00").
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            webView.evaluateJavascript("javascript:setPrice(" + priceMap.get(sku) + "," + JSONObject.quote(price) + ");", null);
                                                        }
                                                    });
                                                }
                                                // Hiding is posted after all the setPrice posts, so
                                                // the handler runs it after them.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setLoadingVisible(false);
                                                    }
                                                });


                                            } else {
                                                AppSettings.logDebug("SkuDetailsが取得失敗 :" + billingResult.a());
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setLoadingVisible(false);
                                                    }
                                                });
                                            }
                                        }
                                    });

                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setLoadingVisible(false);
                                        }
                                    });
                                }
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setLoadingVisible(false);
                                    }
                                });
                            }
                        }

                    });


                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();

    }


    /**
     * 広告再生後報酬付与
     */
    void notifyRewardGranted(String rewardType) {
        // Reward the user. Update the UI.


        final String jsString = "javascript:admob.get" + rewardType + "(" + rewardParam + ")";
        // Builds admob.get plus the reward type, called with rewardParam: type Coin with
        // rewardParam 5 gives javascript:admob.getCoin(5). It then runs on the WebView's thread
        // through post.
        AppSettings.logDebug(jsString);
        AppSettings.logDebug(rewardAdKey);

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(jsString, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppSettings.logDebug("return:" + s);
                    }
                });
            }
        });

    }


    /**
     * リワード広告読み込み後処理
     */
    void loadRewardedAd(final String key) {
        // Uses the rewarded unit id when key equals insufficientHpEvent, and the interstitial unit
        // id for every other key.
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, (key.equals(AppSettings.insufficientHpEvent))? AppSettings.rewardedAdUnitId : AppSettings.interstitialAdUnitId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load clears the ad but leaves rewardAdKey as it was, so
                        // showAdButton starts a new load for that key.
                        MainActivity.this.rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // On success, the ad and its key are stored together, then
                        // showLoadedRewardAd decides whether to reveal the page's button.
                        MainActivity.this.rewardedAd = ad;
                        MainActivity.this.rewardAdKey = key;
                        showLoadedRewardAd();
                    }
                });
    }

    public void showLoadedRewardAd() {
        AppSettings.logDebug("onRewardedVideoAdLoaded");


        // Calls tapjoy.<loadedRewardKey>Show() in the page only when the region prefix plus
        // loadedRewardKey equals the key of the ad just loaded. For region R and loadedRewardKey
        // hp, the stored key must be R_hp.
        if ((AppSettings.getSelectedRegion() + "_" + loadedRewardKey).equals(rewardAdKey)) {
            final String jsString = "javascript:tapjoy." + loadedRewardKey + "Show();";

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(jsString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppSettings.logDebug("return:" + s);
                        }
                    });
                }
            });

        }
    }


    /**
     * 報酬形式の広告ボタン表示
     */
    public void showAdButton(final String key) {
        // Prefixes the key with the region: region R and key hp give R_hp. The currency-shop key
        // does nothing here. A key that matches a loaded ad shows the page button; any other key,
        // or a matching key with no ad, starts a load.
        boolean show = false;
        String eventKey = AppSettings.getSelectedRegion() + "_" + key;
        if (eventKey.equals(AppSettings.currencyShopEvent)) {
            //TapjoyRewardAd
        } else if (eventKey.equals(rewardAdKey)) {
            if (rewardedAd != null) {
                show = true;
            } else {
                loadRewardedAd(eventKey);
            }
        } else {
            loadRewardedAd(eventKey);
        }
        if (show) {

            // The page function name is built from the unprefixed key, so key hp calls
            // tapjoy.hpShow().
            final String jsString = "javascript:tapjoy." + key + "Show();";

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(jsString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppSettings.logDebug("return:" + s);
                        }
                    });
                }
            });
            AppSettings.logDebug("adButton show");
        }
    }


    /**
     * 報酬形式の広告ボタン非表示
     */
    public void hideAdButton(final String key) {

        // After hiding the page's ad button, this runs the ad for the key: the Tapjoy placement
        // for the currency-shop key, or the held rewarded ad for a matching key. Any other key
        // only hides the button.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:tapjoy.hide();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppSettings.logDebug("return:" + s);
                    }
                });
            }
        });

        AppSettings.logDebug("adButton hide");

        final String eventKey = AppSettings.getSelectedRegion() + "_" + key;
        if (eventKey.equals(AppSettings.currencyShopEvent)) {
            // If there is no placement yet, Tapjoy is connected first. Content is shown only when
            // it is both available and ready; otherwise the call shows nothing.
            if (placement == null) {
                connectTapjoy();
            } else {
                if (placement.isContentAvailable() && placement.isContentReady()) {
                    // コンテンツが利用可能かつ準備完了済みの場合、コンテンツの表示を試みます。
                    placement.showContent();
                }
            }


        } else if (eventKey.equals(rewardAdKey)) {
            if (rewardedAd != null) {
                // On dismissal, the ad is dropped and the same event key is reloaded, so a later
                // call can show a fresh ad.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        rewardedAd = null;
                        rewardAdKey = "";
                        loadRewardedAd(eventKey);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                    }
                });
                // The reward is passed to the page by its type through notifyRewardGranted, and
                // rewardAdKey is then cleared.
                rewardedAd.show(this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        String rewardType = rewardItem.getType();
                        AppSettings.logDebug("onRewarded! currency: " + rewardItem.getType() + "  amount: " + rewardItem.getAmount());
                        notifyRewardGranted(rewardType);
                        rewardAdKey = "";
                    }
                });
            }
        }

    }

    /**
     * Stores both ids in fields before starting the flow, because the purchase callbacks read
     * paymentId and productId from there rather than from arguments.
     */
    public void startPurchase(String _productId, String _paymentId) {
        AppSettings.logDebug("購入処理スタート product_id: " + _productId + " ,  payment_id: " + _paymentId);
        productId = _productId;
        paymentId = _paymentId;
        startPurchaseFlow();
    }

    void initBilling() {
        // Builds the billing client once and connects. On a successful connection, each inapp
        // purchase already reported goes through handlePurchase. This path saves no new backup, so
        // verification reads the PAYMENT_BACKUP left by an earlier purchase.
        if (billingClient == null) {
            //BillingClientの初期化
            billingClient = b_2.c(this)
                    .c(this)
                    .b()
                    .a();

            billingClient.f(new d_2() {
                @Override
                public void a(f_2 billingResult) {
                    //GoogleBillingの接続に成功
                    if (billingResult.b() == 0) {
                        // 再起動直前の購入の結果を取得する。
                        p_2.a_2 queryPurchasesParams = p_2.a();
                        queryPurchasesParams.b("inapp");
                        billingClient.e(queryPurchasesParams.a(), new m_2(){
                            @Override
                            public void a(f_2 queryResult, List<l_2> purchases){
                                for (l_2 purchase : purchases) {
                                    handlePurchase(purchase);
                                }
                            }
                        });
                    }
                }

                @Override
                public void b() {
                    //サービスの切断
                }
            });
        }
    }

    private void verifyPurchase(final l_2 purchase) {
        //サーバーで購入を検証する処理

        Gson gson = new Gson();
        // Reads back the record saved by savePurchaseBackup. A purchase whose first product id
        // differs from the saved productId is logged and dropped, with the backup left in place.
        Map<String, String> data = gson.fromJson(prefs.getString("PAYMENT_BACKUP", null), Map.class);

        // 本当に使用しようとしたproductIdか確認
        if (!purchase.b().get(0).equals(data.get("productId"))) {
            AppSettings.logWarning("PaymentServerCheckError: purchase.getSku() = " + purchase.b().get(0) + " ,savePurchaseData.get(\"productId\") =" + data.get("productId") );
            return;
        }

        // Form body carrying the receipt value, the saved paymentId and status 2. The receipt
        // value is the same one later passed to consumePurchase as its token.
        final String postBody = "receipt=" + purchase.d() +
                "&paymentId=" + data.get("paymentId")+
                "&status=2"
                ;
        final String filePath = (AppSettings.getSelectedHost() + "game/shop/callback");

        try {

            URL filesUrl = new URL(filePath);


            Request.Builder builder = new Request.Builder();

            builder = builder.url(filePath);
            for (String headerKey : headers.keySet()) {
                builder = builder.removeHeader(headerKey);
                builder = builder.addHeader(headerKey, headers.get(headerKey));
            }
            // Sends the WebView session cookies and the WebView user agent, so the server sees the
            // same session as the page.
            builder = builder.addHeader("Cookie", getCookieString());
            builder = builder.addHeader("User-Agent", prefs.getString("USER-AGENT", null));
            builder = builder.post(RequestBody.create(postBody, MediaType.parse("application/x-www-form-urlencoded")));

            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

            java.net.CookieManager cookieManager = new java.net.CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);


            //OkHttpClientを生成
            OkHttpClient okHttpClient = okHttpClientBuilder.build();

            Call call = okHttpClient.newCall(builder.build());

            call.enqueue(new Callback() {
                //リクエストが失敗したときに呼び出されるコールバックメソッド
                public void onFailure(Call call, final IOException e) {
                    AppSettings.logWarning("Exception　" + e.toString());
                }

                //レスポンスが返ってきたときに呼び出されるコールバックメソッド
                public void onResponse(Call call, final Response response) throws IOException {
                    // Only a successful HTTP status counts as verified. Any other status logs the
                    // message and reloads the top page, and the backup is left for a later
                    // attempt.
                    if (response.isSuccessful()) {//レシート認証が成功した場合

                        // Consumes purchases in state 1 or 2, the same states that handlePurchase
                        // passes through.
                        if ((purchase.c() == 1) || (purchase.c() == 2)) {
                            //ビリング処理を終了する処理
                            consumePurchase(purchase.d());
                        }

                        try {

                            //AppsFlyerに購入イベントを送信
                            List<o_2.b_2> skuList = new ArrayList<> ();
                            // Looks up the product in productId, as set by startPurchase, to
                            // report its revenue.
                            skuList.add(o_2.b_2.a()
                                    .b(MainActivity.this.productId)
                                    .c("inapp").a());

                            o_2 params = o_2.a().b(skuList).a();

                            // 実際に問い合わせる
                            billingClient.d(params, new k_2() {

                                @Override
                                public void a(f_2 billingResult,
                                        List<j_2> skuDetailsList) {
                                    if (billingResult.b() == 0
                                            && skuDetailsList != null) {

                                        // Converts micro-units to whole currency units, rounding
                                        // any remainder up: 1,500,000 gives 1 + 1 = 2, and
                                        // 2,000,000 gives exactly 2.
                                        long priceMicros = skuDetailsList.get(0).a().b();

                                        long revenuePrice = priceMicros / 1000000; //マイクロ単位から通貨単位へ変換

                                        if (priceMicros % 1000000 > 0) { //小数点がある場合、切り上げ
                                            revenuePrice = revenuePrice + 1;
                                        }

                                        // Logs an af_purchase event to AppsFlyer with the product
                                        // id, content type, rounded revenue and currency of the
                                        // first returned product.
                                        Map<String, Object> eventValue = new HashMap<String, Object>();
                                        eventValue.put("af_content_id", skuDetailsList.get(0).b());
                                        eventValue.put("af_content_type", skuDetailsList.get(0).d());
                                        eventValue.put("af_revenue", revenuePrice);
                                        eventValue.put("af_currency", skuDetailsList.get(0).a().c());
                                        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_purchase", eventValue);
                                    } else {
                                        AppSettings.logDebug("SkuDetailsが取得失敗 :" + billingResult.a());
                                    }
                                }
                            });

                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // On the main thread, the backup is removed and the page moves to the
                        // shop's buyfinish screen.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Gson gson = new Gson();
                                Map<String, String> data = gson.fromJson(prefs.getString("PAYMENT_BACKUP", null), Map.class);

                                //成功時のみ削除
                                if (data != null) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.remove("PAYMENT_BACKUP");
                                    editor.apply();
                                }

                                final String filePath = AppSettings.getSelectedHost() + "game/shop/buyfinish";
                                webView.loadUrl(filePath, headers);
                            }
                        });


                    } else {
                        AppSettings.logWarning("レシート認証エラー: " + response.message());

                        //再読み込み
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadTopPage();
                            }
                        });

                    }
                }

            });

        } catch (MalformedURLException e) {
            AppSettings.logWarning("MalformedURLException　" + e.toString());
        } catch (Exception e) {
            AppSettings.logWarning("Exception　" + e.toString());
        }
    }

    /**
     * Saves paymentId from startPurchase and the purchase's first product id as JSON under
     * PAYMENT_BACKUP, overwriting any earlier record. verifyPurchase later checks the product id
     * against it.
     */
    private Map<String, String> savePurchaseBackup(final l_2 purchase) {
        //購入時に内容を保存

        Map<String, String> data = new HashMap<>();
        data.put("paymentId", paymentId);
        data.put("productId", purchase.b().get(0));

        Gson gson = new Gson();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PAYMENT_BACKUP", gson.toJson(data));
        editor.apply();

        return data;
    }


    /**
     * Queries the single product in productId. If the result code is 0 and the list is non-null,
     * it launches the purchase dialog for the first returned product from activityInstance;
     * failures only log.
     */
    protected void startPurchaseFlow() {
        // クエリ作成。
        List<o_2.b_2> skuList = new ArrayList<> ();
        skuList.add(o_2.b_2.a()
                .b(productId)
                .c("inapp").a());
        o_2 params = o_2.a().b(skuList).a();

        // 実際に問い合わせる
        billingClient.d(params, new k_2() {

            @Override
            public void a(f_2 billingResult,
                    List<j_2> skuDetailsList) {
                if (billingResult.b() == 0
                        && skuDetailsList != null) {
                    AppSettings.logDebug("SkuDetailsが取得できた");

                    //購入処理を起動
                    e_2.b_2 productDetailsParams =
                            e_2.b_2.a()
                                    .b(skuDetailsList.get(0))
                                    .a();

                    List<e_2.b_2> productDetailsParamsList =
                            new ArrayList<> ();
                    productDetailsParamsList.add(productDetailsParams);


                    // 商品情報をもとに決済処理ダイアログを作成する。
                    e_2 billingFlowParams =
                            e_2.a()
                                    .b(productDetailsParamsList)
                                    .a();
                    // ダイアログを表示
                    billingClient.b(MainActivity.activityInstance, billingFlowParams);

                } else {
                    AppSettings.logDebug("SkuDetailsが取得失敗 :" + billingResult.b() +":"+billingResult.a());
                }
            }
        });
    }

    /**
     * The consume result goes to a listener that does nothing with it.
     */
    public void consumePurchase(String purchaseToken){
        //ビリング処理を終了
        g_2 consumeParams = g_2.b().b(purchaseToken).a();
        h_2 consumeResponseListener = new h_2() {
            @Override
            public void a(f_2 billingResult,  String msg) {
            }
        };
        billingClient.a(consumeParams,consumeResponseListener);
    }


    /**
     * Only purchase states 1 and 2 go to verifyPurchase; any other state is logged and ignored.
     */
    void handlePurchase(l_2 purchase) {
        AppSettings.logDebug("purchase:" + String.valueOf(purchase.c()));
        if (purchase.c() == 1){
            verifyPurchase(purchase);
        }
        else if (purchase.c() == 2) {
            verifyPurchase(purchase);
        }
    }


    /**
     * Purchase callback declared by n_2. With result code 0 and a list, each purchase is backed up
     * first and handled second. apply updates the in-memory preferences at once, so the read in
     * verifyPurchase sees the new record.
     */
    @Override
    public void a(f_2 billingResult, List<l_2> list) {
        if (billingResult.b() == 0 && list != null) {
            for (l_2 purchase : list) {
                //バックアップ保存
                savePurchaseBackup(purchase);
                handlePurchase(purchase);
            }
        }
    }


    /**
     * Requires a social id; without one it returns and nothing connects. The id becomes the Tapjoy
     * user id, and the outcome goes to onTapjoyConnected or onTapjoyConnectFailure.
     */
    void connectTapjoy() {

        if (socialId == null) return;

        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

        // Each option value is passed as the string "false", not as a boolean.
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "false");

        connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID", "false");

        connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "false");

        if (socialId != null) {
            connectFlags.put("TJC_OPTION_USER_ID", socialId);
            Tapjoy.connect(this.getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    onTapjoyConnected();
                }

                @Override
                public void onConnectFailure() {
                    onTapjoyConnectFailure();
                }
            });
        }
    }

    public void onTapjoyConnected() {
        // We are connected to Tapjoy, retrieve the TJPlacement object and request placement
        AppSettings.logDebug("Tapjoy SDK connected");
        // Binds Tapjoy to this activity, then requests the currency-shop placement.
        Tapjoy.setActivity(this);
        requestTapjoyPlacement();

        // javascriptinterfaceクラスを改めて紐づけ
        final JavaScriptInterface jsInterface = new JavaScriptInterface(this, webView, headers);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.addJavascriptInterface(jsInterface, "android");
            }
        });
    }

    void requestTapjoyPlacement() {
        // When connected, this gets the currency-shop placement with this activity as its listener
        // and requests content. Otherwise it connects, and a successful connection comes back here
        // through onTapjoyConnected.
        if (Tapjoy.isConnected()) {
            // TJPlacementのインスタンスを取得して、同時に構築されたコンテンツをリクエストします

            AppSettings.logDebug("--- Get Placement --");
            placement = Tapjoy.getPlacement(AppSettings.currencyShopEvent, this);
            placement.requestContent();
        } else {
            connectTapjoy();
        }
    }

    /**
     * サーバ認証後の処理
     */
    void onAuthenticated() {
        // After server authentication, Tapjoy is connected, using whatever social id has been
        // stored by then.
        connectTapjoy();
    }

    public void onTapjoyConnectFailure() {
        AppSettings.logWarning("Tapjoy SDK connect fail");
    }

    @Override
    public void onClick(TJPlacement p) {
    }

    /**
     * 報酬後の処理
     */
    @Override
    public void onContentDismiss(TJPlacement p) {
        AppSettings.logDebug("onContentDismiss for placement " + p.getName());
        // After the currency-shop content closes, the next content is requested so it is ready for
        // the next call.
        if (p.getName().equals(AppSettings.currencyShopEvent)) {
            //次の広告のリクエスト
            if (placement != null) placement.requestContent();
        }
    }

    @Override
    public void onContentReady(TJPlacement p) {
        AppSettings.logDebug("onContentReady for placement " + p.getName());
    }

    @Override
    public void onContentShow(TJPlacement p) {
        AppSettings.logDebug("onContentShow for placement " + p.getName());
    }

    @Override
    public void onPurchaseRequest(TJPlacement p, TJActionRequest request, String productId) {
        // Brings this activity back to the front with CLEAR_TOP and SINGLE_TOP, so the running
        // instance gets onNewIntent instead of a new one being created. The request is then marked
        // complete.
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        request.completed();
    }

    @Override
    public void onRequestFailure(TJPlacement p, TJError error) {
        AppSettings.logWarning("onRequestFailure for placement " + p.getName() + " -- error: " + error.message);
    }

    @Override
    public void onRequestSuccess(TJPlacement p) {
        AppSettings.logDebug("onRequestSuccess for placement " + p.getName());
    }

    @Override
    public void onRewardRequest(TJPlacement p, TJActionRequest request, String itemId, int quantity) {
        // Handled the same way as onPurchaseRequest; the item id and quantity are not read here.
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        request.completed();
    }




}
