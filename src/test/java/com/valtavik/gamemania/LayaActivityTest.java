/*
 * Checks LayaActivity and its WebViewLayout through broadcasts and the shadowed WebView. It covers
 * start-up state, opening a page with headers and toolbar options, offline handling and retry,
 * JavaScript interface calls, the back button, closing, the file chooser and intent links. Calls
 * into the game engine show up as GameEngine log lines made of runJS, an id and its arguments.
 * Each test starts from a freshly set-up activity with the log cleared, and send idles the main
 * looper so a broadcast is handled before the assertions run.
 */
package com.valtavik.gamemania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavik.gamemania.action.BundleKey;
import com.valtavik.gamemania.action.GameAction;
import com.valtavik.gamemania.entity.SerializableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayaActivityTest {
    private static final String URL = "https://sports.example/home";

    private LayaActivity activity;
    private WebViewLayout layer;
    private ShadowWebView web;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(LayaActivity.class);
        layer = activity.findViewById(R.id.web_view_layout);
        web = shadowOf((WebView) activity.findViewById(R.id.webViewUI));
        ShadowLog.clear();
    }

    private void send(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openWeb(boolean headVisible) {
        SerializableMap headers = new SerializableMap();
        headers.getMap().put("token", "abc");
        // The headers travel as a SerializableMap extra; later checks read its token entry back
        // from the WebView's extra headers.
        send(new Intent(GameAction.OPEN_WEB)
                .putExtra(BundleKey.WEB_URL, URL)
                .putExtra(BundleKey.WEB_TITLE, "Sports")
                .putExtra(BundleKey.WEB_HEADERS, headers)
                .putExtra(BundleKey.WEB_HEAD_VISIBILITY, headVisible));
    }

    private List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameEngine")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Counts registrations of the layer's network receiver, to show that opening twice registers
     * it once and closing removes it.
     */
    private int webLayerReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof WebViewLayout.NetworkStateReceiver) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startUpShowsBackgroundAndHidesWebLayer() {
        ImageView bg = activity.findViewById(R.id.loading_bg);
        // The web layer starts invisible yet already has its client and the SportsManager
        // interface, so a page can load without further setup.
        assertNotNull(bg.getDrawable());
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertNotNull(web.getWebViewClient());
        assertNotNull(web.getJavascriptInterface("SportsManager"));
    }

    @Test
    public void openWebShowsLayerAndLoadsUrlWithHeaders() {
        openWeb(true);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals("Sports", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loadLayout).getVisibility());
        assertEquals(URL, web.getLastLoadedUrl());
        assertEquals("abc", web.getLastAdditionalHttpHeaders().get("token"));
        // Opening a page with a visible header makes exactly one engine call.
        assertEquals(List.of("runJS 10006 []"), engineCalls());

        // With the header hidden, the toolbar is gone and the loading layout shows instead.
        openWeb(false);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadLayout).getVisibility());
    }

    @Test
    public void offlineShowsErrorAndRetryReloads() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening the page shows network_error instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        openWeb(true);
        View error = activity.findViewById(R.id.network_error);
        assertEquals(View.VISIBLE, error.getVisibility());

        ((WebView) activity.findViewById(R.id.webViewUI)).loadUrl("about:blank");
        // Because a blank page was loaded first, the URL check below proves the retry reloaded the
        // page with its headers.
        error.performClick();
        assertNotNull(activity.findViewById(R.id.refresh_icon).getAnimation());
        assertEquals(URL, web.getLastLoadedUrl());
        assertEquals("abc", web.getLastAdditionalHttpHeaders().get("token"));

        ((WebView) activity.findViewById(R.id.webViewUI)).loadUrl("about:blank");
        // A connectivity change broadcast on its own also reloads the page.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(URL, web.getLastLoadedUrl());
    }

    @Test
    public void pageCallsReachTheEngine() {
        openWeb(true);
        ShadowLog.clear();
        WebViewLayout page = (WebViewLayout) web.getJavascriptInterface("GameManager");
        // One WebViewLayout object serves both JavaScript interface names.
        assertSame(page, web.getJavascriptInterface("HtmlWindow"));
        page.changePage(3);
        page.changeSportsMoney(100L, 20L);
        page.transferCallback(5L, 6L, 1);
        page.login();
        page.openGame(7);
        page.sendEvent("it's\nok");
        page.showSports();
        // changePage and login are each preceded by a close call. sendEvent's quote and newline
        // arrive escaped for a JavaScript string.
        assertEquals(List.of("runJS 1 ['close']", "runJS 10001 [3]", "runJS 10002 [100, 20]",
                "runJS 10003 [5, 6, 1]", "runJS 1 ['close']", "runJS 10004 []", "runJS 10008 [7]",
                "runJS 10005 ['it\\'s\\nok']", "runJS 10007 []"), engineCalls());

        // The API URL can be set by broadcast and read back by the page.
        send(new Intent(GameAction.SET_API_URL).putExtra("data", "https://api.example"));
        assertEquals("https://api.example", page.getApiUrl());

        // share sends a SHARE broadcast carrying type, url and content; the last broadcast sent is
        // the one checked.
        page.share(2, "https://link.example", "hello");
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent share = sent.get(sent.size() - 1);
        assertEquals(GameAction.SHARE, share.getAction());
        assertEquals(2, share.getIntExtra("type", 0));
        assertEquals("https://link.example", share.getStringExtra("url"));
        assertEquals("hello", share.getStringExtra("content"));
    }

    @Test
    public void backClosePushAndWebBack() {
        openWeb(true);
        ShadowLog.clear();
        // The toolbar's up button asks the engine to close rather than navigating the WebView.
        activity.findViewById(R.id.btn_homes_up).performClick();
        assertEquals(List.of("runJS 1 ['close']"), engineCalls());

        send(new Intent(GameAction.IS_WEB_BACK));
        assertEquals("javascript:IsBackHome()", web.getLastLoadedUrl());

        // The method name and data become a javascript: URL, with the single quote in data
        // escaped.
        send(new Intent(GameAction.PUSH_SPORT).putExtra("method", "onPush").putExtra("data", "a'b"));
        assertEquals("javascript:onPush('a\\'b')", web.getLastLoadedUrl());

        // Opening a second time must not add a second network receiver. Closing hides the layer
        // and removes the one that is there.
        openWeb(true);
        assertEquals(1, webLayerReceivers());
        send(new Intent(GameAction.CLOSE_WEB));
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertEquals(0, webLayerReceivers());
    }

    @Test
    public void fileChooserResultReachesPage() {
        // A one-slot array lets the anonymous callback store the value that the test then reads.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        };
        WebView webView = activity.findViewById(R.id.webViewUI);
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback, null));
        // A second request while the first is still pending is refused.
        assertFalse(web.getWebChromeClient().onShowFileChooser(webView, callback, null));
        // Idling lets the posted broadcast reach the activity, which then starts the picker.
        shadowOf(Looper.getMainLooper()).idle();

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);

        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback, null));
        shadowOf(Looper.getMainLooper()).idle();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data answers the page with null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void nonWebLinksStartTheirApp() {
        WebView webView = activity.findViewById(R.id.webViewUI);
        // An intent: URL is parsed and started as a browsable intent with its scheme and package,
        // and the WebView does not load it itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing", started.getScheme());
        assertEquals("com.example.scanner", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A malformed intent URL and an ordinary web URL both fall through to the WebView, and no
        // activity starts.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, "intent:#Intent;bad"));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, URL));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
