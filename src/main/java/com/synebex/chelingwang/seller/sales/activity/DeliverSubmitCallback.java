/*
 * The only state is the DeliverHandler it posts to. The handler's activity field is where it
 * writes the toast text, and that text is written before message 4 is sent. The response body is
 * read inside the try, so a failed read is printed like a parse error and posts nothing.
 */
package com.synebex.chelingwang.seller.sales.activity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the submit request's result: message 3 when "message" is "ok", otherwise message 4.
 * A network failure sends message 4 with 您的网络有问题; parse errors send nothing.
 */
class DeliverSubmitCallback implements Callback {
    final DeliverHandler handler;

    DeliverSubmitCallback(DeliverHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // This is set ahead of the message so the text is in place when message 4 is sent.
        handler.activity.toast = "您的网络有问题";
        handler.sendEmptyMessage(4);
    }

    @Override
    public void onResponse(Response response) {
        try {
            String body = response.body().string();
            JSONObject object = new JSONObject(body);
            if (object.getString("message").equals("ok")) {
                handler.sendEmptyMessage(3);
            } else {
                handler.activity.toast = object.getString("message");
                handler.sendEmptyMessage(4);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
