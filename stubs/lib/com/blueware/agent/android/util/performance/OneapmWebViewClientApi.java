// Stand-in for the APM agent's WebView page hooks.
package com.blueware.agent.android.util.performance;

import android.webkit.WebView;

public interface OneapmWebViewClientApi {

    /** Returns true when the agent loads the URL itself. */
    boolean shouldOverrideUrlLoading(WebView adapter, String url);

    void onPageFinished(WebView adapter, String url);
}
