/*
 * Starts the Capacitor bridge with the share and poster-save plugins available to the web layer,
 * then limits overscroll glow to scrollable content and hides the web view's vertical scrollbar.
 */
package com.sollenia.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/**
 * 移动客户端主 Activity。
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from the
        // registered plugin list.
        registerPlugin(RichSharePlugin.class);
        registerPlugin(PosterSavePlugin.class);
        super.onCreate(savedInstanceState);

        WebView webView = this.getBridge().getWebView();
        webView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.setVerticalScrollBarEnabled(false);
    }
}
