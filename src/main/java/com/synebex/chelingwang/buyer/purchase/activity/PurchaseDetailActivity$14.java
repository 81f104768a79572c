package com.synebex.chelingwang.buyer.purchase.activity;

import android.util.Log;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response callback for a request from PurchaseDetailActivity. It reports to that activity's
 * handler: 2 on "ok", otherwise 4 (also when the request fails).
 */
class PurchaseDetailActivity$14 implements Callback {
   final PurchaseDetailActivity this$0;

   PurchaseDetailActivity$14(PurchaseDetailActivity activity) {
      this.this$0 = activity;
   }

   public void onFailure(Request request, IOException e) {
      this.this$0.toast = "您的网络有问题";
      this.this$0.handler.sendEmptyMessage(4);
   }

   public void onResponse(Response response) throws IOException {
      // The body can be read only once. This runs off the main thread, so UI work goes through the
      // handler.
      String htmlStr = response.body().string();

      try {
         JSONObject object = JSONObjectInstrumentation.init(htmlStr);
         String text;
         if(object instanceof JSONObject) {
            text = JSONObjectInstrumentation.toString(object);
         } else {
            text = object.toString();
         }

         Log.e("object", text);
         if(object.getString("message").equals("ok")) {
            this.this$0.handler.sendEmptyMessage(2);
         } else {
            // toast is set before message 4 is sent so the handler can show it.
            this.this$0.toast = object.getString("message");
            this.this$0.handler.sendEmptyMessage(4);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }
}
