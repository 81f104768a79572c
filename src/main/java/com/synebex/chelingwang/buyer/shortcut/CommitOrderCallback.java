/*
 * Turns an OkHttp reply into ShortCutOrderHandler messages: a JSON reply whose "message" is "ok"
 * sends 4, while a network failure or any other "message" first stores toast text on the handler's
 * activity and then sends 5.
 */
package com.synebex.chelingwang.buyer.shortcut;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class CommitOrderCallback implements Callback {
    final ShortCutOrderHandler orderHandler;

    CommitOrderCallback(ShortCutOrderHandler orderHandler) {
        this.orderHandler = orderHandler;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        orderHandler.activity.toast = "您的网络有问题";
        orderHandler.sendEmptyMessage(5);
    }

    @Override
    public void onResponse(Response response) {
        try {
            // The body is read once as a string and parsed; a body that is not JSON or lacks
            // "message" only prints the stack trace and sends no message at all.
            String ob = response.body().string();
            JSONObject jsonObject = JSONObjectInstrumentation.init(ob);
            if (jsonObject.getString("message").equals("ok")) {
                orderHandler.sendEmptyMessage(4);
            } else {
                // The server's own "message" becomes the toast text, and it is set before message
                // 5 is queued.
                orderHandler.activity.toast = jsonObject.getString("message");
                orderHandler.sendEmptyMessage(5);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
