// Stand-in for the APM agent's WebView wrapper: it sets the client as WebView itself does.
package com.blueware.agent.android.instrumentation.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewInstrumentation {

    public static void setWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }
}
