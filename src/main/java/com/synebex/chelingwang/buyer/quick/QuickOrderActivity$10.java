package com.synebex.chelingwang.buyer.quick;

import android.util.Log;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the order reply. "ok" maps to handler code 2. Otherwise the server message is stored in
 * toast before code 3 is sent, so the handler can show it.
 */
class QuickOrderActivity$10 implements Callback {
    final QuickOrderActivity this$0;

    QuickOrderActivity$10(QuickOrderActivity activity) {
        this.this$0 = activity;
    }

    public void onFailure(Request request, IOException e) {
    }

    public void onResponse(Response response) throws IOException {
        String htmlStr = response.body().string();

        try {
            JSONObject object = JSONObjectInstrumentation.init(htmlStr);
            Log.e("object", object instanceof JSONObject?JSONObjectInstrumentation.toString(object):object.toString());
            if(object.getString("message").equals("ok")) {
                this.this$0.handler.sendEmptyMessage(2);
            } else {
                this.this$0.toast = object.getString("message");
                this.this$0.handler.sendEmptyMessage(3);
            }
        } catch (JSONException e) {
            // Bad JSON or a missing message key is only logged, and the screen gets no message.
            e.printStackTrace();
        }
    }
}
