package com.synebex.chelingwang.buyer.quick;

import android.util.Log;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads hot search terms into hotList and then sends handler code 3. Server errors go to toast
 * with code 4.
 */
class QuickSearchActivity$1 implements Callback {
    final QuickSearchActivity this$0;

    QuickSearchActivity$1(QuickSearchActivity activity) {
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
                JSONArray jsonObject = object.getJSONArray("data");

                // hotList is never cleared here, so each successful reply appends its terms to
                // whatever is already there.
                for(int i = 0; i < jsonObject.length(); ++i) {
                    this.this$0.hotList.add(jsonObject.getString(i));
                }

                this.this$0.handler.sendEmptyMessage(3);
            } else {
                this.this$0.toast = object.getString("message");
                this.this$0.handler.sendEmptyMessage(4);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
