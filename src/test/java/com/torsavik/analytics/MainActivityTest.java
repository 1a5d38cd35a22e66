/*
 * Drives MainActivity under Robolectric with shadows. The WebView's client is taken from the
 * shadow and called directly, and the active network is swapped on the shadowed
 * ConnectivityManager. A connectivity broadcast is sent and the main looper idled so the
 * activity's receiver runs. The tests pin the behaviour: online loads the site, offline loads the
 * shipped error page, and once a page has finished, network changes and pause or resume reach it
 * as javascript calls instead of reloads.
 */
package com.torsavik.analytics;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String URL = "https://dev.gamestats.example";
    private static final String ERROR_URL = "file:///android_asset/error.html";
    private static final Intent CONNECTIVITY = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * Captured at construction, this is the default active network, kept so a test can go back
     * online after setting null.
     */
    private final NetworkInfo online = connectivity.getActiveNetworkInfo();
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private WebViewClient client;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void setNetwork(NetworkInfo info) {
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    private void broadcast(NetworkInfo info) {
        setNetwork(info);
        app.sendBroadcast(CONNECTIVITY);
        // Idling the main looper makes the receiver run before the caller asserts.
        shadowOf(app.getMainLooper()).idle();
    }

    private static String event(String name) {
        // Example: event("onPause") gives "javascript:window.app.event('onPause');", the URL the
        // activity loads to notify the page.
        return "javascript:window.app.event('" + name + "');";
    }

    @Test
    public void startOnlineLoadsUrlAndFadesInOnFirstFinish() {
        start();
        assertEquals(URL, lastUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUseWideViewPort());
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // The view stays invisible until the first page finish, so no half-drawn page shows.
        client.onPageFinished(webView, URL);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void startOfflineLoadsShippedErrorPage() throws Exception {
        setNetwork(null);
        start();
        assertEquals(ERROR_URL, lastUrl());
        // The error page must exist as a packaged asset, or opening it throws here.
        assertNotNull(app.getAssets().open("error.html"));
    }

    @Test
    public void networkChangesReachFinishedPage() {
        start();
        // Marking the page finished is what switches network changes from reloads to page events.
        client.onPageFinished(webView, URL);
        broadcast(null);
        assertEquals(event("unConnected"), lastUrl());
        broadcast(online);
        assertEquals(event("isConnected"), lastUrl());
    }

    @Test
    public void networkChangesReloadWithoutFinishedPage() {
        start();
        broadcast(null);
        // Without a finished page, going offline loads the error page and coming back online
        // reloads the site.
        assertEquals(ERROR_URL, lastUrl());
        broadcast(online);
        assertEquals(URL, lastUrl());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        start();
        assertEquals(URL, lastUrl());
        controller.pause();
        assertEquals(event("onPause"), lastUrl());
        controller.resume();
        assertEquals(event("onResume"), lastUrl());
    }

    @Test
    public void pageMakesToast() {
        start();
        ((MainActivity.WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android"))
                .makeToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksFollowedOnlyOnline() {
        start();
        // Returning false lets the WebView follow the link itself; when offline, the client
        // returns true and the link is not followed.
        assertFalse(client.shouldOverrideUrlLoading(webView, URL));
        setNetwork(null);
        assertTrue(client.shouldOverrideUrlLoading(webView, URL));
    }

    @Test
    public void resourceLoadsLogUrlAndMode() {
        start();
        client.onLoadResource(webView, URL + "?mode=night");
        client.onLoadResource(webView, event("x"));
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("onLoadResource")) {
            logged += item.msg + " ";
        }
        // The first call logs "night", its mode query value, then the URL; the second has no mode,
        // so only its URL is logged.
        assertEquals("night " + URL + "?mode=night " + event("x") + " ", logged);
    }

    @Test
    public void destroyReleasesWebViewAndReceiver() {
        start();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(shadowOf(app).getReceiversForIntent(CONNECTIVITY).isEmpty());
        // After destroy the receiver is unregistered, so this broadcast must reach nothing and not
        // touch the destroyed WebView.
        broadcast(null);
    }
}
