package com.synebex.chelingwang.extra.intelligence;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of the final submit, delivered off the main thread. The reply "ok" sends message 8; any
 * other message, or "您的网络有问题" when the request fails, is stored in activity.toast first, so
 * the handler can read it on message 9.
 */
class UploadResponseCallback implements Callback {
    final UploadHandler handler;

    UploadResponseCallback(UploadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        handler.activity.toast = "您的网络有问题";
        handler.sendEmptyMessage(9);
    }

    @Override
    public void onResponse(Response response) {
        try {
            // A response body can be read only once, so it is kept in ob.
            String ob = response.body().string();
            JSONObject jsonObject = JSONObjectInstrumentation.init(ob);
            if (jsonObject.getString("message").equals("ok")) {
                handler.sendEmptyMessage(8);
            } else {
                handler.activity.toast = jsonObject.getString("message");
                handler.sendEmptyMessage(9);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
