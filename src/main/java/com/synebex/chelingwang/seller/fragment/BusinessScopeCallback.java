/*
 * Turns OkHttp results into status for BusinessScopeFragment by writing any text to show into the
 * fragment's toast field and only then posting to its handler, so the handler reads toast after it
 * is set.
 */
package com.synebex.chelingwang.seller.fragment;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp callback for a BusinessScopeFragment request. It runs off the main thread, so results go
 * through fragment.handler: message 2 on "ok", message 3 otherwise (also for a failed request).
 */
class BusinessScopeCallback implements Callback {
    final BusinessScopeFragment fragment;

    BusinessScopeCallback(BusinessScopeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        fragment.toast = "您的网络有问题";
        fragment.handler.sendEmptyMessage(3);
    }

    @Override
    public void onResponse(Response response) {
        try {
            // A response body can be read only once, so its text is kept in result.
            String result = response.body().string();
            JSONObject jsonObject = new JSONObject(result);
            Log.e("test", jsonObject.toString());
            if (jsonObject.getString("message").equals("ok")) {
                fragment.handler.sendEmptyMessage(2);
            } else {
                fragment.toast = jsonObject.getString("message");
                fragment.handler.sendEmptyMessage(3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
