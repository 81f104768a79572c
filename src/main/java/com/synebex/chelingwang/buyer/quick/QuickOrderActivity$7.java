package com.synebex.chelingwang.buyer.quick;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the same codes as the other order reply, but does not log the body.
 */
class QuickOrderActivity$7 implements Callback {
    final QuickOrderActivity this$0;

    QuickOrderActivity$7(QuickOrderActivity activity) {
        this.this$0 = activity;
    }

    public void onFailure(Request request, IOException e) {
    }

    public void onResponse(Response response) {
        // Reading the body sits inside the try, so an IOException is caught and logged here
        // instead of leaving onResponse.
        try {
            String ob = response.body().string();
            JSONObject object = JSONObjectInstrumentation.init(ob);
            if(object.getString("message").equals("ok")) {
                this.this$0.handler.sendEmptyMessage(2);
            } else {
                this.this$0.toast = object.getString("message");
                this.this$0.handler.sendEmptyMessage(3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
