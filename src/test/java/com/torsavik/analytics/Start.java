/*
 * Builds and sets up MainActivity through Robolectric as a launch would, then prints the captured
 * log lines and the URL the WebView last loaded. It asserts nothing, so it only reports what a
 * start produced.
 */
package com.torsavik.analytics;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** The start (mvn -B -q test -Dtest=Start): MainActivity under Robolectric, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // matches tests the whole tag, so only these two exact tags are hidden as framework
            // noise.
            if (!item.tag.matches("LifecycleMonitor|OverlayConfig")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
