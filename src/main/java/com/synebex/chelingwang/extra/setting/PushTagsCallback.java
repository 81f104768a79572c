/*
 * OkHttp callback for SettingActivity's push-tag request. It parses the response body as JSON and
 * reports back by writing a field on the activity, then sending a message to the activity's
 * handler: what 1 after setting push_tags, or what 2 after setting toast to the server's message.
 */
package com.synebex.chelingwang.extra.setting;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取推送标签
 */
class PushTagsCallback implements Callback {
    final SettingActivity activity;

    PushTagsCallback(SettingActivity settingActivity) {
        this.activity = settingActivity;
    }

    @Override
    public void onFailure(Request request, IOException e) {

    }

    @Override
    public void onResponse(Response response) throws IOException {
        String htmlStr = response.body().string();
        JSONObject object = null;
        try {
            object = new JSONObject(htmlStr);
            Log.e("object", object.toString());
            if (object.getString("message").equals("ok")) {
                // The field is written before the message is sent, so the handler reads the new
                // array.
                activity.push_tags=object.getJSONArray("push_tags");
                activity.handler.sendEmptyMessage(1);
            } else {
                activity.toast = object.getString("message");
                activity.handler.sendEmptyMessage(2);
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key is only printed, and no message goes out.
            e.printStackTrace();
        }

    }
}
