/*
 * Wraps one shared OkHttpClient. getAsyn builds a query string, while postAsyn and putAsyn send
 * form bodies. All three go through deliver, which reads the body on okhttp's thread and posts the
 * String result or the failure to a main-thread Handler. Every request, including raw ones passed
 * to enqueue, has its URL rewritten by redirect first. The client and the handler are static, so
 * all callers share them.
 */
package com.synebex.chelingwang.base;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * One OkHttpClient for the whole app. The String callbacks are delivered on the main thread; raw
 * okhttp Callbacks given to {@link #enqueue} run on okhttp's worker thread.
 * When the system property chelingwang.server is set (e.g. http://127.0.0.1:8080), every request
 * goes to that scheme, host and port, keeping its path and query.
 */
public class OkHttpClientManager {

    private static final OkHttpClient mOkHttpClient = new OkHttpClient();
    /**
     * Bound to the main looper, so StringCallback methods can touch views whichever thread first
     * loads this class.
     */
    private static final Handler mDelivery = new Handler(Looper.getMainLooper());

    public static class Param {
        public String key;
        public String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static abstract class StringCallback {
        public abstract void onFailure(Request request, IOException e);

        public abstract void onResponse(String response);
    }

    /**
     * Replaces only scheme, host and port, and keeps path and query. For example, a property with
     * scheme http, host h and port 8080 turns an https request for path /x with query y=1 into
     * http on h:8080 with /x?y=1. A server without a port gets its scheme's default port. If
     * either URL fails to parse, the input comes back unchanged.
     */
    public static String redirect(String url) {
        String server = System.getProperty("chelingwang.server");
        HttpUrl from = HttpUrl.parse(url);
        HttpUrl to = server == null ? null : HttpUrl.parse(server);
        if (from == null || to == null) {
            return url;
        }
        return from.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build().toString();
    }

    public static void enqueue(Request request, Callback callback) {
        mOkHttpClient.newCall(request.newBuilder().url(redirect(request.urlString())).build()).enqueue(callback);
    }

    public static void getAsyn(String url, StringCallback callback, Param... params) {
        StringBuilder sb = new StringBuilder(url);
        // Keys and values are URL-encoded as UTF-8, and a null becomes an empty string.
        for (Param param : params) {
            // Adds no separator when the URL already ends in '?' or '&', '?' when it has none yet,
            // and '&' otherwise. For example, "…/orders/7?" plus phone=1 gives
            // "…/orders/7?phone=1" without a doubled '?'.
            char last = sb.charAt(sb.length() - 1);
            if (last != '?' && last != '&') {
                sb.append(sb.indexOf("?") < 0 ? '?' : '&');
            }
            sb.append(encode(param.key)).append('=').append(encode(param.value));
        }
        deliver(new Request.Builder().url(sb.toString()).build(), callback);
    }

    public static void postAsyn(String url, StringCallback callback, Param... params) {
        deliver(new Request.Builder().url(url).post(form(params)).build(), callback);
    }

    public static void putAsyn(String url, StringCallback callback, Param... params) {
        deliver(new Request.Builder().url(url).put(form(params)).build(), callback);
    }

    private static RequestBody form(Param... params) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        for (Param param : params) {
            // A null value is sent as an empty field.
            builder.add(param.key, param.value == null ? "" : param.value);
        }
        return builder.build();
    }

    private static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    private static void deliver(final Request request, final StringCallback callback) {
        enqueue(request, new Callback() {
            @Override
            public void onFailure(final Request req, final IOException e) {
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(req, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) {
                // HTTP error statuses are not failures here: their bodies reach onResponse like
                // any other reply.
                try {
                    // The body is read on okhttp's thread because it can be consumed only once and
                    // a blocking read must stay off the main thread. Only the finished String
                    // crosses over to the handler.
                    final String body = response.body().string();
                    mDelivery.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                } catch (IOException e) {
                    // A failed body read goes down the same path as a network failure, so the
                    // caller gets onFailure on the main thread instead of onResponse.
                    onFailure(response.request(), e);
                }
            }
        });
    }
}
