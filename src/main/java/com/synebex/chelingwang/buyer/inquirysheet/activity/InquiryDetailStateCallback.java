/*
 * OkHttp callback for InquiryDetailActivity's lock, unlock or cancel requests, run off the main
 * thread. It turns the server's reply into a handler message code: 2 for lock, 3 for unlock and 4
 * for cancel success, and 6 for a toast whose text it first writes into activity.toast.
 */
package com.synebex.chelingwang.buyer.inquirysheet.activity;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class InquiryDetailStateCallback implements Callback {
    final InquiryDetailActivity activity;
    final String state;

    InquiryDetailStateCallback(InquiryDetailActivity activity,String state) {
        this.activity = activity;
        this.state=state;
    }
    @Override
    public void onFailure(Request request, IOException e) {
        // The toast text is written before code 6 is posted, so the handler shows this
        // network-error message.
        activity.toast = "您的网络有问题";
        activity.handler.sendEmptyMessage(6);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        String htmlStr = response.body().string();
        try {
            JSONObject object = new JSONObject(htmlStr);
            Log.e("object",object.toString());
            // Anything other than "ok" in "message" is passed on as the toast text.
            if (object.getString("message").equals("ok")){
                // An unmatched state posts no message. A JSONException, from unparseable text or a
                // missing "message", is only printed, so the activity gets no message at all.
                if (state.equals("cancel")){
                    activity.handler.sendEmptyMessage(4);
                }else if (state.equals("unlock")){
                    activity.handler.sendEmptyMessage(3);
                }else if (state.equals("lock")){
                    activity.handler.sendEmptyMessage(2);
                }

            }else {
                activity.toast=object.getString("message");
                activity.handler.sendEmptyMessage(6);
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

}
