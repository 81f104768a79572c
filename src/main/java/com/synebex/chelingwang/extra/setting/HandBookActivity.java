/*
 * Shows the usage manual in an in-app WebView with JavaScript on. The manual URL carries the
 * installed version name in its query. MyWebViewClient keeps every navigation inside the same
 * WebView. It shares two pieces of state with the activity: the loading HUD, which exists only
 * from a page start until the next page finish, and the enabled flag of my_webview, which is off
 * for that same span so taps are ignored while a page loads.
 */
package com.synebex.chelingwang.extra.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.webview.WebViewInstrumentation;
import com.blueware.agent.android.util.performance.OneapmWebViewClientApi;
import com.blueware.agent.android.util.performance.OneapmWebViewClientApiImpl;
import com.blueware.agent.android.util.performance.WebViewAdapterFactory;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;

/**
 * 使用说明
 */
public class HandBookActivity extends BaseActivity {
    private ImageView iv_return;
    private WebView my_webview;
    private SVProgressHUD loading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_book);
        // getVersion returns null when the package lookup fails, and string concatenation then
        // puts the text "null" into the version parameter.
        String version=getVersion();
        Log.e("log","version="+version);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        my_webview = (WebView) findViewById(R.id.my_webview);
        my_webview.getSettings().setJavaScriptEnabled(true); //打开JavaScript执行开关
        my_webview.loadUrl(OkHttpClientManager.redirect("https://api.demo-service.example/manual?os=android&version="+version));
        Log.e("log","https://api.demo-service.example/manual?os=android&version="+version);
        WebViewInstrumentation.setWebViewClient(my_webview, new MyWebViewClient());// 设置不用系统浏览器打开,直接显示在当前 Webview
    }

    /**
     * Reads the versionName of this app's own package from PackageManager; any exception is
     * printed and turns into a null return.
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Created lazily by whichever of shouldOverrideUrlLoading or onPageFinished runs first,
         * then reused by both.
         */
        private OneapmWebViewClientApi api;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (api == null) {
                api = OneapmWebViewClientApiImpl.newApi(WebViewAdapterFactory.newWebViewAdapter(view));
            }
            // When the api does not take the URL itself, the URL is loaded into this same view;
            // returning true in every case tells the WebView not to handle the navigation on its
            // own, so no external browser opens.
            if (!api.shouldOverrideUrlLoading(WebViewAdapterFactory.newWebViewAdapter(view), url)) {
                view.loadUrl(url);
            }
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //显示loading
            if (loading == null) {
                // The HUD is created only while the field is null, so a second page start before
                // the finish, such as a redirect, does not stack another HUD.
                loading = new SVProgressHUD(HandBookActivity.this);
                loading.showWithStatus("请稍后");
                my_webview.setEnabled(false);
            }
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            if (api == null) {
                api = OneapmWebViewClientApiImpl.newApi(WebViewAdapterFactory.newWebViewAdapter(view));
            }
            api.onPageFinished(WebViewAdapterFactory.newWebViewAdapter(view), url);
            //取消loading并可以响应点击
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
                // Resetting the field to null lets the next onPageStarted show a fresh HUD, and
                // re-enabling the view restores touch input.
                loading = null;
                my_webview.setEnabled(true);
            }
        }
    }
}
