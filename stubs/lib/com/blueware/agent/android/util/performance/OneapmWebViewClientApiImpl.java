// Stand-in for the APM agent's WebView page hooks: it loads nothing itself and records nothing.
package com.blueware.agent.android.util.performance;

import android.webkit.WebView;

public class OneapmWebViewClientApiImpl implements OneapmWebViewClientApi {

    public static OneapmWebViewClientApi newApi(WebView adapter) {
        return new OneapmWebViewClientApiImpl();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView adapter, String url) {
        return false;
    }

    @Override
    public void onPageFinished(WebView adapter, String url) {
    }
}
