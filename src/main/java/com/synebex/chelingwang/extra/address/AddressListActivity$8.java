package com.synebex.chelingwang.extra.address;

import android.os.Message;

import com.blueware.agent.android.instrumentation.JSONArrayInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AddressListActivity$8 implements Callback {
    final AddressListActivity this$0;

    AddressListActivity$8(AddressListActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * A network failure only dismisses the spinner.
     */
    public void onFailure(Request request, IOException e) {
        this.this$0.loading.dismiss();
    }

    public void onResponse(Response response) {
        try {
            String ob = response.body().string();
            JSONObject object = JSONObjectInstrumentation.init(ob);
            if (object.getString("message").equals("ok")) {
                JSONArray array = object.getJSONArray("data");
                Message message = new Message();
                message.what = 2;
                // The handler gets the data array as JSON text in obj with what 2, so it has to
                // parse it again.
                message.obj = !(array instanceof JSONArray) ? array.toString() : JSONArrayInstrumentation.toString(array);
                this.this$0.handler.sendMessage(message);
                return;
            }
            // Any message other than "ok" is kept in toast for message 3. Read and parse errors
            // are only logged.
            this.this$0.toast = object.getString("message");
            this.this$0.handler.sendEmptyMessage(3);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }
}
