/*
 * Reports the outcome of a SalesDetailActivity request through the activity's handler. If
 * "message" is "ok", it sends message 6. Otherwise it stores that message in the activity's toast
 * field and sends message 7. A network failure, or a body that is not JSON with a "message" key,
 * sends nothing.
 */
package com.synebex.chelingwang.seller.sales.activity;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class SalesDetailOkCallback implements Callback {
    final SalesDetailActivity activity;

    SalesDetailOkCallback(SalesDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Request request, IOException e) {

    }

    @Override
    public void onResponse(Response response) throws IOException {
        // The body is read outside the try, so a read failure propagates as the declared
        // IOException.
        String htmlStr = response.body().string();
        try {
            JSONObject object = new JSONObject(htmlStr);
            Log.e("object", object.toString());
            if (object.getString("message").equals("ok")) {
                activity.handler.sendEmptyMessage(6);
            } else {
                activity.toast = object.getString("message");
                activity.handler.sendEmptyMessage(7);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
