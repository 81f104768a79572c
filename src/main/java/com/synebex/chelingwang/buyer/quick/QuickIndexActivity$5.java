package com.synebex.chelingwang.buyer.quick;

import android.os.Message;
import android.util.Log;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.seller.bean.CarBean;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the image domain and the car for the index screen, then signals handler code 1.
 */
class QuickIndexActivity$5 implements Callback {
    final QuickIndexActivity this$0;

    QuickIndexActivity$5(QuickIndexActivity activity) {
        this.this$0 = activity;
    }

    public void onFailure(Request request, IOException e) {
    }

    public void onResponse(Response response) throws IOException {
        String htmlStr = response.body().string();
        Log.e("respose", htmlStr);

        try {
            JSONObject object = JSONObjectInstrumentation.init(htmlStr);
            if(object.getString("message").equals("ok")) {
                // domian and carBean are both set before code 1 is sent. A missing key throws
                // partway through, which can leave them partly set, and then nothing is sent.
                this.this$0.domian = object.getJSONObject("domain").getString("auto");
                JSONObject jsonObject = object.getJSONObject("data");
                this.this$0.carBean = new CarBean();
                this.this$0.carBean.setId(jsonObject.getString("id"));
                this.this$0.carBean.setName(jsonObject.getString("name"));
                this.this$0.carBean.setLogo(jsonObject.getString("logo"));
                this.this$0.handler.sendEmptyMessage(1);
            } else {
                // Unlike the other replies, the error text travels in message.obj instead of a
                // toast field.
                Message message = new Message();
                message.what = 2;
                message.obj = object.getString("message");
                this.this$0.handler.sendMessage(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
