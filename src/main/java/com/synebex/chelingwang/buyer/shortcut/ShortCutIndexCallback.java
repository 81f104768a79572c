/*
 * Handles the car lookup reply for ShortCutIndexActivity by writing directly into that activity's
 * fields and then posting to its handler. The activity should therefore read domian and carBean
 * only after message 1 arrives.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.os.Message;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.seller.bean.CarBean;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp callback for ShortCutIndexActivity. Results go through the activity's handler: what 1
 * means the car was loaded into carBean, and what 2 carries the server message, or the network
 * error text, as obj.
 */
class ShortCutIndexCallback implements Callback {
    final ShortCutIndexActivity outer;

    ShortCutIndexCallback(ShortCutIndexActivity outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        Message message = new Message();
        message.what = 2;
        message.obj = "您的网络有问题";
        this.outer.handler.sendMessage(message);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // If the JSON is malformed or a key it reads is missing, the exception is only printed and
        // no message is posted, so the activity gets no reply.
        String htmlStr = response.body().string();
        try {
            JSONObject object = JSONObjectInstrumentation.init(htmlStr);

            // Only the exact text ok counts as success; any other message text is forwarded with
            // what 2.
            if(object.getString("message").equals("ok")) {
                // domian and carBean are both set before message 1 is sent, so the handler finds
                // them in place.
                this.outer.domian = object.getJSONObject("domain").getString("auto");
                JSONObject jsonObject = object.getJSONObject("data");
                this.outer.carBean = new CarBean();
                this.outer.carBean.setId(jsonObject.getString("id"));
                this.outer.carBean.setName(jsonObject.getString("name"));
                this.outer.carBean.setLogo(jsonObject.getString("logo"));
                this.outer.handler.sendEmptyMessage(1);
            }
            else {
                Message message = new Message();
                message.what = 2;
                message.obj = object.getString("message");
                this.outer.handler.sendMessage(message);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

    }
}
