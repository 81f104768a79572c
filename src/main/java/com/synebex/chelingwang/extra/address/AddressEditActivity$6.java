package com.synebex.chelingwang.extra.address;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class AddressEditActivity$6 implements Callback {
    final AddressEditActivity this$0;

    AddressEditActivity$6(AddressEditActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * Runs on an OkHttp thread, so a network failure goes to the handler's message 3.
     */
    public void onFailure(Request request, IOException e) {
        this.this$0.toast = "您的网络有问题";
        this.this$0.handler.sendEmptyMessage(3);
    }

    public void onResponse(Response response) {
        try {
            String ob = response.body().string();
            JSONObject object = JSONObjectInstrumentation.init(ob);
            // "ok" sends message 2. Otherwise the server text goes to toast with message 3. Read
            // or parse errors also end with message 3, with the network failure text.
            if (object.getString("message").equals("ok")) {
                this.this$0.handler.sendEmptyMessage(2);
                return;
            }
            this.this$0.toast = object.getString("message");
            this.this$0.handler.sendEmptyMessage(3);
        } catch (JSONException e) {
            e.printStackTrace();
            this.this$0.toast = "您的网络有问题";
            this.this$0.handler.sendEmptyMessage(3);
        } catch (IOException e2) {
            e2.printStackTrace();
            this.this$0.toast = "您的网络有问题";
            this.this$0.handler.sendEmptyMessage(3);
        }
    }
}
