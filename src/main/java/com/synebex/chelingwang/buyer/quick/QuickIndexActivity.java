/*
 * Fills VinIndexActivity's hooks for the quick inquiry: the by-class and fill-in screens to open,
 * and the callback that reads the VIN lookup reply. VinCallback stores the car and its domain on
 * the activity and then signals the base class's handler. It sends code 1 when the car was found,
 * and code 2 with the server's text otherwise.
 */
package com.synebex.chelingwang.buyer.quick;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.buyer.shortcut.VinIndexActivity;
import com.synebex.chelingwang.seller.bean.CarBean;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start of a quick inquiry: the car is found from its VIN, or picked by class
 * (QuickByClassActivity). The found car is confirmed in a dialog and goes with the VIN to
 * QuickFillInActivity.
 */
public class QuickIndexActivity extends VinIndexActivity {

    @Override
    protected Class<? extends Activity> byClass() {
        return QuickByClassActivity.class;
    }

    @Override
    protected Class<? extends Activity> fillIn() {
        return QuickFillInActivity.class;
    }

    @Override
    protected Callback vinCallback() {
        return new VinCallback(this);
    }

    private static class VinCallback implements Callback {
        final QuickIndexActivity activity;

        VinCallback(QuickIndexActivity activity) {
            this.activity = activity;
        }

        public void onFailure(Request request, IOException e) {
        }

        public void onResponse(Response response) throws IOException {
            String htmlStr = response.body().string();
            Log.e("respose", htmlStr);

            try {
                JSONObject object = JSONObjectInstrumentation.init(htmlStr);
                // Only the text ok counts as a found car; a missing message key or any absent
                // field in data throws JSONException, which is only printed, and then no message
                // is sent.
                if(object.getString("message").equals("ok")) {
                    // domian and carBean are set before message 1 is sent, so the handler reads
                    // them already filled; the car keeps only id, name and logo from data.
                    this.activity.domian = object.getJSONObject("domain").getString("auto");
                    JSONObject jsonObject = object.getJSONObject("data");
                    this.activity.carBean = new CarBean();
                    this.activity.carBean.setId(jsonObject.getString("id"));
                    this.activity.carBean.setName(jsonObject.getString("name"));
                    this.activity.carBean.setLogo(jsonObject.getString("logo"));
                    this.activity.handler.sendEmptyMessage(1);
                } else {
                    // Unlike code 1, the error text rides in the message's obj rather than in an
                    // activity field.
                    Message message = new Message();
                    message.what = 2;
                    message.obj = object.getString("message");
                    this.activity.handler.sendMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
