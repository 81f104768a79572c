/*
 * OkHttp callback for FriendDetailActivity's request. It parses the body as JSON. A code of "200"
 * sends handler message 1; any other code stores the server message in the activity's toast field
 * and then sends message 2.
 */
package com.synebex.chelingwang.rong;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友详情请求回调
 */
class FriendDetailCallback implements Callback {
    final FriendDetailActivity activity;

    FriendDetailCallback(FriendDetailActivity friendDetailActivity) {
        this.activity = friendDetailActivity;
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
            // The code is read with getString, so a numeric 200 in the JSON also matches as "200".
            if (object.getString("code").equals("200")) {
                activity.handler.sendEmptyMessage(1);
            } else {
                activity.toast = object.getString("message");
                activity.handler.sendEmptyMessage(2);
            }
        } catch (JSONException e) {
            // JSON errors are only printed and network failures are ignored, so in both cases the
            // activity gets no message.
            e.printStackTrace();
        }

    }
}
