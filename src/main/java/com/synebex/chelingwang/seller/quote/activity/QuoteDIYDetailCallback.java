/*
 * OkHttp callback that reports a detail request's result to QuoteDIYDetailActivity through its
 * handler. A reply whose "message" is exactly "ok" posts 4. A network failure, or any other
 * message, stores text in the activity's toast field and then posts 7.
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

class QuoteDIYDetailCallback implements Callback {
	final QuoteDIYDetailActivity activity;

	QuoteDIYDetailCallback(QuoteDIYDetailActivity quoteDIYDetailActivity) {
		activity = quoteDIYDetailActivity;
	}

	@Override
	public void onFailure(Request request, IOException e) {
		// toast is assigned before message 7 is posted, so the text is already in place whenever
		// the handler sees that message.
		activity.toast = "您的网络有问题";
		activity.handler.sendEmptyMessage(7);
	}

	@Override
	public void onResponse(Response response) throws IOException {
		String body = response.body().string();
		try {
			JSONObject jsonObject = JSONObjectInstrumentation.init(body);
			Log.e("object", jsonObject.toString());
			if (jsonObject.getString("message").equals("ok")) {
				activity.handler.sendEmptyMessage(4);
			} else {
				activity.toast = jsonObject.getString("message");
				activity.handler.sendEmptyMessage(7);
			}

		} catch (JSONException e) {
			// A body that is not JSON, or one without a "message" key, ends up here, and no
			// handler message is sent at all.
			e.printStackTrace();
		}
	}
}
