/*
 * Hosts a WebView that loads a remote stats page when the device has a network connection and a
 * bundled error page when it does not, and keeps them in step as connectivity changes. A broadcast
 * receiver registered in onCreate calls isConnected or unConnected on each connectivity broadcast.
 * Those methods either tell the loaded page through a javascript: URL or swap between the remote
 * and error pages. onPause and onResume forward events to the page the same way, and the page can
 * call back through the "Android" bridge to show a toast. The isFinished flag, set by the
 * WebViewClient, decides which path the connectivity handlers take.
 */
package com.torsavik.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torsavik.AppLogger;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "游戏统计";
    private static final String URL = "https://dev.gamestats.example";
    private static final String ERROR_URL = "file:///android_asset/error.html";

    private WebView webView;
    private BroadcastReceiver connectionReceiver;
    /**
     * Counts every page finish, error page included, so only the first load of any kind can
     * trigger the fade-in.
     */
    private int pageFinished = 0;
    private int webView_visible;
    /**
     * Set only when onPause reached a live WebView, so onResume sends its event only after such a
     * pause.
     */
    private boolean isOnPause = false;
    /**
     * Becomes true once a non-error page finishes and is not set back to false in this class.
     */
    private boolean isFinished = false;

    {
        // Built in an instance initializer so the receiver exists before onCreate registers it.
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 如果网络已连接
                if (networkIsConnected(context)) {
                    isConnected();
                } else{
                    unConnected();
                }

            }
        };
    }

    static {
        // Runs once when the class is loaded, before any instance exists; a missing library throws
        // UnsatisfiedLinkError here.
        System.loadLibrary("logger");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppLogger.init(this);
        // 打开崩溃报错功能。
        AppLogger.enableCrashReport();


        webView = findViewById(R.id.webview);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.requestFocus();
        webView.requestFocusFromTouch();

        WebSettings webSettings = webView.getSettings();
        // 支持JS
        webSettings.setJavaScriptEnabled(true);
        //实现网页自适应手机屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new webViewClient());
        // Page scripts reach makeToast as window.Android.makeToast(...); only methods marked
        // @JavascriptInterface are exposed.
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "Android");
        if (networkIsConnected(this)) {
            // Load the URL
            webView.loadUrl(URL);
        } else {
            // Load the error page
            webView.loadUrl(ERROR_URL);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is sticky, so registering can deliver the current state at once and
        // run the receiver right after the initial load. The receiver is unregistered in
        // onDestroy.
        registerReceiver(connectionReceiver, intentFilter);
    }

    public class WebViewJavaScriptInterface {
        private Context context;

        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void makeToast(String message) {
            Log.d("webView", message);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.onStart();
        try {
            if (isOnPause) {
                if (webView != null) {
                    // A javascript: URL runs the script in the current page; if the page does not
                    // define window.app.event, the error stays inside the page and is not a Java
                    // exception.
                    webView.loadUrl("javascript:window.app.event('onResume');");
                }
                // 恢复健值
                isOnPause = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.onEnd();
        try {
            if (webView != null) {

                webView.loadUrl("javascript:window.app.event('onPause');");
                Log.d(TAG, "onPause");
                // 保存健值。
                isOnPause = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After destroy the field is nulled so the null checks in onResume and onPause skip the
        // dead view.
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        if (connectionReceiver != null)
            unregisterReceiver(connectionReceiver);
        Log.d(TAG, "onDestroy");
    }

    /**
     * Example: the app starts offline and shows ERROR_URL; when the network returns, url equals
     * ERROR_URL, so the remote page is loaded. Only a finished remote page is notified in place
     * instead.
     */
    public void isConnected() {
        String url = webView.getUrl();
        if (url != null && !url.equals(ERROR_URL) && isFinished) {
            // 有网络
            webView.loadUrl("javascript:window.app.event('isConnected');");
            Log.d(TAG, "有网络了..." + "url:" + url);
        } else {
            //다시 연결(URL로드)
            webView.loadUrl(URL);
            Log.d(TAG, "有网络了..." + "URL:" + URL);
        }

    }

    /**
     * Mirrors isConnected: a finished remote page is told it went offline and stays shown;
     * otherwise the error page replaces it. A null url is logged as "null".
     */
    public void unConnected() {
        String url = webView.getUrl();
        if (url != null && !url.equals(ERROR_URL) && isFinished) {
            webView.loadUrl("javascript:window.app.event('unConnected');");
            Log.d(TAG, "没有网络了...1" + url);
        } else {
            webView.loadUrl(ERROR_URL);
            Log.d(TAG, "没有网络了...2" + url);
        }
    }

    private class webViewClient extends WebViewClient {
        private String mode;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("onPageFinished", url);
            // Finishing the error page leaves isFinished unchanged, so the connectivity handlers
            // still treat the app as showing no real page.
            if (!ERROR_URL.equals(url)) {
                isFinished = true;
            }

            pageFinished++;
            Log.d("pageFinished", pageFinished + "");
            webView_visible = webView.getVisibility();
            Log.d("webView_visible", webView_visible + "");
            // Fades in only on the first finish and only if the view is INVISIBLE then, from alpha
            // 0 to 1 over 500 ms. setListener(null) clears any listener left on the view's shared
            // animator.
            if (pageFinished == 1 && webView_visible == View.INVISIBLE) {
                webView.setAlpha(0.0f);
                webView.setVisibility(View.VISIBLE);
                webView.animate().alpha(1.0f)
                        .setDuration(500)
                        .setListener(null);
            }

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            try{
                // getQueryParameter throws UnsupportedOperationException for non-hierarchical URIs
                // such as data: URLs, which the catch absorbs.
                mode = Uri.parse(url).getQueryParameter("mode");
                if(mode != null && !mode.isEmpty()){
                    Log.d("onLoadResource", mode);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            Log.d("onLoadResource", url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation, so links are followed only while a network is
            // connected; returning false lets the WebView load them itself.
            return !networkIsConnected(MainActivity.this);
        }
    }

    //判断网络是否已连接
    public boolean networkIsConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, and that case counts as disconnected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

}
