/*
 * Reports a detail request's result to QuoteDetailActivity through its handler, in the same
 * pattern as the DIY callback but with 6 for success. Success means "message" equals "ok" exactly
 * and case-sensitively; failures store the text to show in toast and post 7.
 */
package com.synebex.chelingwang.seller.quote.activity;

import android.util.Log;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class QuoteDetailCallback implements Callback {
	final QuoteDetailActivity activity;
	QuoteDetailCallback(QuoteDetailActivity quoteDetailActivity) {
		activity=quoteDetailActivity;
	}
	@Override
	public void onFailure(Request request, IOException e) {
		activity.toast="您的网络有问题";
		activity.handler.sendEmptyMessage(7);
	}
	@Override
	public void onResponse(Response response) throws IOException {
		// string() reads the whole body into memory and can be consumed only once per response.
		String body=response.body().string();
		try {
			JSONObject jsonObject=JSONObjectInstrumentation.init(body);
			Log.e("object", jsonObject.toString());
			if(jsonObject.getString("message").equals("ok")){
				activity.handler.sendEmptyMessage(6);
			}else{
				activity.toast=jsonObject.getString("message");
				activity.handler.sendEmptyMessage(7);
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing "message" key lands here, so the activity gets no
			// message in that case.
			e.printStackTrace();
		}
	}
}
