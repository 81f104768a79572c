/*
 * Receives the OkHttp response for OpportunityResultActivity and writes the outcome into that
 * activity's fields before signalling its handler. A network failure sets a fixed toast and sends
 * message 3; an "ok" JSON reply stores total_pages and the parsed offer parts and sends message 1.
 */
package com.synebex.chelingwang.seller.opportunity;

import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class OpportunityResultCallback implements Callback {
  /**
   * The activity whose toast, list, total_pages and handler fields this callback fills.
   */
  final OpportunityResultActivity resultActivity;

  OpportunityResultCallback(OpportunityResultActivity resultActivity) {
    this.resultActivity = resultActivity;
  }

  @Override public void onFailure(Request request, IOException e) {
    resultActivity.toast = "您的网络有问题";
    resultActivity.handler.sendEmptyMessage(3);
  }

  @Override public void onResponse(Response response) throws IOException {
    // The body is read completely into a string before parsing.
    String htmlStr =  response.body().string();


    try {
      JSONObject jsonObject = new JSONObject(htmlStr);
      Log.e("object", jsonObject.toString());
      // Only message "ok" fills total_pages and list. Any other message is shown as a toast
      // through message 3, whose handler (like every message's) dismisses the loading indicator.
      if (jsonObject.getString("message").equals("ok")){
        resultActivity.total_pages = jsonObject.getInt("total_pages");
        resultActivity.list =  new ArrayList<OfferPartBean>();
        Gson gson = new Gson();
        // The TypeToken subclass supplies the List<OfferPartBean> type Gson needs to build typed
        // elements.
        Type type = new OpportunityResultTypeToken(this).getType();
        resultActivity.list = gson.fromJson(jsonObject.getJSONArray("data").toString(), type);
        resultActivity.handler.sendEmptyMessage(1);
      }else {
        resultActivity.toast = jsonObject.getString("message");
        resultActivity.handler.sendEmptyMessage(3);
      }

    } catch (JSONException e) {
      // Malformed JSON is only printed; no handler message is sent.
      e.printStackTrace();
    }
  }
}
