package com.synebex.chelingwang.buyer.quick;

import android.util.Log;

import com.blueware.agent.android.instrumentation.GsonInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.buyer.bean.Part;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the part list reply and reports back to the activity only through its handler.
 */
class PartListActivity$1 implements Callback {
    final PartListActivity this$0;

    PartListActivity$1(PartListActivity activity) {
        this.this$0 = activity;
    }

    public void onFailure(Request request, IOException e) {
    }

    public void onResponse(Response response) throws IOException {
        String htmlStr = response.body().string();

        try {
            JSONObject object = JSONObjectInstrumentation.init(htmlStr);
            Log.e("object", object instanceof JSONObject?JSONObjectInstrumentation.toString(object):object.toString());
            // Any message other than "ok" is stored in toast, and code 4 is sent. A missing key
            // throws and is only logged.
            if(object.getString("message").equals("ok")) {
                JSONArray jsonObject = object.getJSONArray("data");
                // plist is replaced rather than appended to, so each reply starts a fresh list. An
                // empty data array still sends code 1, with an empty list.
                this.this$0.plist = new ArrayList();

                for(int i = 0; i < jsonObject.length(); ++i) {
                    Part part = new Part();
                    Gson gson = new Gson();
                    JSONObject jsonObject1 = jsonObject.getJSONObject(i);
                    String jsonstring = jsonObject1 instanceof JSONObject?JSONObjectInstrumentation.toString(jsonObject1):jsonObject1.toString();
                    Type type = (new PartListActivity$1$1(this)).getType();
                    // Each element is converted back to a string and parsed into a new Part, one
                    // per array entry, in array order.
                    part = (Part) (gson instanceof Gson?GsonInstrumentation.fromJson(gson, jsonstring, type):gson.fromJson(jsonstring, type));
                    this.this$0.plist.add(part);
                }

                // Code 1 is sent only after every element has been added to plist.
                this.this$0.handler.sendEmptyMessage(1);
            } else {
                this.this$0.toast = object.getString("message");
                this.this$0.handler.sendEmptyMessage(4);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
