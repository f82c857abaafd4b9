/*
 * Checks that starting MainActivity registers both the RichShare and PosterSave plugins and sets
 * its WebView to overscroll only when content scrolls, with the vertical scroll bar off.
 */
package com.sollenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsAndTheWebViewSettings() {
        // AppBridge.start registers a WebView package first, which Capacitor needs while it
        // starts.
        MainActivity activity = AppBridge.start();

        assertNotNull(activity.getBridge().getPlugin("RichShare"));
        assertNotNull(activity.getBridge().getPlugin("PosterSave"));
        WebView webView = activity.getBridge().getWebView();
        assertEquals(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS, webView.getOverScrollMode());
        assertFalse(webView.isVerticalScrollBarEnabled());
    }
}
