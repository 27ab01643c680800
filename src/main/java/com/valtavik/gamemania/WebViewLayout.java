/*
 * Shows web pages inside the game screen in a WebView, with a title toolbar, a loading animation,
 * a progress bar and a network-error panel that retries on tap. The expected order of calls is:
 * onFinishInflate binds the child views and builds the broadcast filter, init configures the
 * WebView, load(Intent) registers the receiver and opens a URL, and close hides the view and
 * unregisters. Page scripts call back into this object through methods it exposes to JavaScript,
 * which forward to GameEngine.runJS or send app broadcasts. The app reaches the page through
 * pushMessage and through broadcasts that NetworkStateReceiver handles while the view is visible.
 */
package com.valtavik.gamemania;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.gamemania.action.BundleKey;
import com.valtavik.gamemania.action.GameAction;
import com.valtavik.gamemania.entity.SerializableMap;
import com.valtavik.gamemania.net.NetStateHelper;

import java.io.Serializable;
import java.net.URISyntaxException;

import layaair.game.Market.GameEngine;

public class WebViewLayout extends RelativeLayout implements View.OnClickListener {

    private static String TAG = "WebViewLayout";
    private WebView webView;
    private View toolbar;
    private TextView title;
    private ImageView loadWaitAnim;
    private LinearLayout loadLayout;
    private ProgressBar progressBar;
    private ViewGroup errorLayout;
    private ImageView refreshView;
    private AnimationDrawable animationDrawable;

    private IntentFilter filter;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Set by load and cleared by close so that the receiver is registered at most once and is
     * never unregistered twice.
     */
    private boolean receiverRegistered;
    /**
     * Last URL passed to either loadUrl overload; a tap on the error panel and a connectivity
     * broadcast both reload it.
     */
    private String webTitle, webUrl;
    /**
     * Headers from the last load(Intent), stored even when null; the one-argument loadUrl reuses
     * them on retries and casts them to SerializableMap.
     */
    private Serializable headersSerializable;
    /**
     * Stays null until a SET_API_URL broadcast arrives while the view is visible; getApiUrl hands
     * it to the page.
     */
    private String apiData;


    /**
     * Inflation constructor; the child views do not exist yet, so they are looked up in
     * onFinishInflate.
     */
    public WebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        webView = findViewById(R.id.webViewUI);
        toolbar = findViewById(R.id.toolbar);
        title = findViewById(R.id.tv_title);
        title.setTextColor(getResources().getColor(android.R.color.white));
        title.setVisibility(View.VISIBLE);
        toolbar.setBackgroundResource(R.color.static_web_toolbar_bg);

        loadWaitAnim = findViewById(R.id.loadImagBg);
        // The cast requires the image's drawable to be an AnimationDrawable, otherwise it throws
        // ClassCastException; the animation starts at once and keeps running while loadLayout is
        // hidden.
        animationDrawable = (AnimationDrawable) loadWaitAnim.getDrawable();
        animationDrawable.start();
        loadLayout = findViewById(R.id.loadLayout);
        progressBar = findViewById(R.id.web_progress);
        ImageView homesUpBtn = findViewById(R.id.btn_homes_up);
        homesUpBtn.setImageResource(R.drawable.ic_left_white_arrow);
        errorLayout = findViewById(R.id.network_error);
        refreshView = errorLayout.findViewById(R.id.refresh_icon);

        homesUpBtn.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        // One receiver handles connectivity changes as well as the two app actions; onReceive
        // tells them apart by their action.
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(GameAction.IS_WEB_BACK);
        filter.addAction(GameAction.SET_API_URL);
        networkStateReceiver = new NetworkStateReceiver();
        rotate = AnimationUtils.loadAnimation(getContext(), R.anim.refresh_icon_rotation);
    }

    /**
     * Call once, after inflation and before load, so that link handling, settings and the
     * JavaScript bridge are in place before the first page loads.
     */
    public void init() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any URL whose scheme does not start with "http" or "ftp", for example a "tel:"
                // link, is parsed as an intent URI and handed to another activity; returning false
                // lets the WebView load web URLs itself.
                if (!url.startsWith("http") && !url.startsWith("https")
                        && !url.startsWith("ftp")) {
                    boolean ret;
                    Intent intent;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        Log.e(TAG, "URISyntaxException: " + ex.getLocalizedMessage());
                        // An unparsable URI falls back to the WebView trying the URL itself.
                        return false;
                    }
                    // Adding the browsable category and clearing the component and selector keeps
                    // only the action and data of the parsed intent, so the system picks the
                    // target activity from those.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        getContext().startActivity(intent);
                        ret = true;
                    } catch (ActivityNotFoundException ex) {
                        Log.e(TAG, "ActivityNotFoundException: " + ex.getLocalizedMessage());
                        ret = false;
                    }

                    return ret;
                }
                return false;
            }
        });
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setAllowFileAccess(true);
        String appCachePath = getContext().getCacheDir().getAbsolutePath();
        setting.setAppCachePath(appCachePath);
        setting.setAppCacheEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The same object is registered under three names, so page scripts using any of them reach
        // the same annotated methods.
        webView.addJavascriptInterface(this, "SportsManager");
        webView.addJavascriptInterface(this, "HtmlWindow");
        webView.addJavascriptInterface(this, "GameManager");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    loadLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    // The bar comes back only while the toolbar is shown; with the toolbar hidden,
                    // the full-screen loadLayout is the loading indicator until progress reaches
                    // 100.
                    if (progressBar.getVisibility() == View.GONE && toolbar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            // Legacy WebView hook, not an override: it stores the callback and broadcasts
            // OPEN_FILE_CHOOSER so that a receiver can pick a file and answer through
            // mUploadMessage; while a callback is pending, later requests are ignored.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.i(TAG, "openFileChooser");
                if (mUploadMessage == null) {
                    mUploadMessage = uploadMsg;
                    Intent intent = new Intent(GameAction.OPEN_FILE_CHOOSER);
                    getContext().sendBroadcast(intent);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.i(TAG, "onShowFileChooser");
                boolean ret = super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                if (mUploadsMessage != null) {
                    ret = false;
                } else {
                    mUploadsMessage = filePathCallback;
                    Intent intent = new Intent(GameAction.OPEN_FILE_CHOOSER);
                    getContext().sendBroadcast(intent);
                    ret = true;
                }
                return ret;
            }
        });
    }

    /**
     * Public so that the broadcast's handler can deliver the chosen file; nothing in this class
     * resets them to null, and while they are set, new chooser requests are refused.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadsMessage;

    /**
     * A null intent does nothing. Otherwise it sends code 10006 to the game engine, registers the
     * receiver once, and reads the title, URL, headers and toolbar flag from the extras.
     */
    public void load(Intent intent) {
        if (intent != null) {
            GameEngine.getInstance().runJS(10006);
            if (!receiverRegistered) {
                getContext().registerReceiver(networkStateReceiver, filter);
                receiverRegistered = true;
            }
            String title = intent.getStringExtra(BundleKey.WEB_TITLE);
            String url = intent.getStringExtra(BundleKey.WEB_URL);
            Serializable headers = intent.getSerializableExtra(BundleKey.WEB_HEADERS);
            // The toolbar is shown when the extra is missing; loadLayout is shown only when the
            // toolbar is hidden.
            boolean showHead = intent.getBooleanExtra(BundleKey.WEB_HEAD_VISIBILITY, true);
            if (showHead) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
            if (toolbar.getVisibility() == View.GONE) {
                loadLayout.setVisibility(View.VISIBLE);
            } else {
                loadLayout.setVisibility(View.GONE);
            }
            loadUrl(url, headers, title);
        }
    }

    /**
     * Retry path: the URL is kept and the title is not touched. It reuses the stored headers
     * without the empty-map check that the three-argument overload makes.
     */
    private void loadUrl(String url) {
        progressBar.setVisibility(GONE);
        // The error panel is only shown while offline; the load is attempted anyway, and the panel
        // stays up until a later call runs while online.
        if (!NetStateHelper.isOnline(getContext())) {
            errorLayout.setVisibility(VISIBLE);
        } else {
            errorLayout.setVisibility(GONE);
        }
        if (url != null) {
            webUrl = url;
            if (headersSerializable != null) {
                webView.loadUrl(url, ((SerializableMap) headersSerializable).getMap());
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Updates the title even when url is null; in that case only the error panel changes and the
     * previous URL and headers are kept.
     */
    private void loadUrl(String url, Serializable headers, String titleStr) {
        progressBar.setVisibility(GONE);
        webTitle = titleStr;
        title.setText(webTitle);
        if (!NetStateHelper.isOnline(getContext())) {
            errorLayout.setVisibility(VISIBLE);
        } else {
            errorLayout.setVisibility(GONE);
        }
        if (url != null) {
            webUrl = url;
            headersSerializable = headers;
            // An empty header map falls back to the plain loadUrl, so a SerializableMap of size 0
            // behaves like no headers.
            if (headers != null && ((SerializableMap) headers).getMap().size() != 0) {
                webView.loadUrl(url, ((SerializableMap) headers).getMap());
            } else {
                webView.loadUrl(url);
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Bridge methods are invoked from the WebView's JavaScript thread. This one sends the quoted
     * string 'close' with code 1 to the game engine and does not change this view's visibility;
     * close() does that.
     */
    @JavascriptInterface
    public void hide() {
        GameEngine.getInstance().runJS(1, "'close'");
    }

    //     SportsManager
    @JavascriptInterface
    public void closeSports() {
        hide();
    }

    @JavascriptInterface
    public void changePage(int index) {
        // Sends the close request before the page-change code so that the engine receives both in
        // that order.
        closeSports();
        GameEngine.getInstance().runJS(10001, index);
    }

    @JavascriptInterface
    public void changeSportsMoney(long available, long amount) {
        GameEngine.getInstance().runJS(10002, available, amount);
    }

    @JavascriptInterface
    public void transferCallback(long balance, long bal, int success) {
        GameEngine.getInstance().runJS(10003, balance, bal, success);
    }

    @JavascriptInterface
    public void login() {
        closeSports();
        GameEngine.getInstance().runJS(10004);
    }

    @JavascriptInterface
    public void openGame(int gameId) {
        GameEngine.getInstance().runJS(10008, gameId);
    }

    @JavascriptInterface
    public void sendEvent(String str) {
        // The escaped text is wrapped in quotes to form one JavaScript string argument; for
        // example, it's becomes 'it\'s'.
        GameEngine.getInstance().runJS(10005, "'" + escapeJs(str) + "'");
    }

    @JavascriptInterface
    public void share(int type, String url, String content) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(GameAction.SHARE);
        shareIntent.putExtra("type", type);
        shareIntent.putExtra("url", url);
        shareIntent.putExtra("content", content);
        getContext().sendBroadcast(shareIntent);
    }

    @JavascriptInterface
    public String getApiUrl() {
        return apiData;
    }

    @JavascriptInterface
    public void showSports() {
        GameEngine.getInstance().runJS(10007);
    }

    Animation rotate;

    /**
     * The back arrow asks the game to close; a tap on the error panel retries the last URL.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_homes_up:
                hide();
                break;
            case R.id.network_error:
                // The spin is only restarted when it is not running, so repeated taps don't reset
                // it midway.
                if (rotate.hasEnded() || !rotate.hasStarted()) {
                    refreshView.startAnimation(rotate);
                }
                loadUrl(webUrl);
                break;
            default:
                break;
        }
    }

    class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped while the view is not visible, including after close() sets
            // it to INVISIBLE.
            if (getVisibility() == View.VISIBLE) {
                switch (intent.getAction()) {
                    case GameAction.IS_WEB_BACK:
                        Log.i(TAG, "isWebBack");
                        // Calls a page-defined IsBackHome function in the current document.
                        webView.loadUrl("javascript:IsBackHome()");
                        break;
                    case GameAction.SET_API_URL:
                        Log.i(TAG, "setApiUrl");
                        apiData = intent.getStringExtra("data");
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // Reloads only when the error panel is up, meaning the last load began
                        // while offline.
                        if (errorLayout.getVisibility() == View.VISIBLE) {
                            loadUrl(webUrl);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Loading a bundled local page replaces the current document before hiding, and the flag check
     * makes a repeated close() skip the second unregister.
     */
    public void close() {
        Log.i(TAG, "closeWeb");
        webView.loadUrl("file:///android_asset/test.html");
        setVisibility(View.INVISIBLE);
        if (receiverRegistered) {
            getContext().unregisterReceiver(networkStateReceiver);
            receiverRegistered = false;
        }
    }

    public void pushMessage(Intent intent) {
        String method = intent.getStringExtra("method");
        String data = intent.getStringExtra("data");
        Log.i(TAG, "pushMessage . method=" + method + " | data=" + data);
        // The method name goes in unchanged and the data is escaped into a single-quoted literal;
        // for example, method onPush with data a'b becomes javascript:onPush('a\'b').
        webView.loadUrl("javascript:" + method + "('" + escapeJs(data) + "')");
    }
}
