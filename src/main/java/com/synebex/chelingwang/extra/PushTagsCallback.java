/*
 * Handles the reply to a push-tag request for WelcomeActivity: the body is parsed as JSON, and
 * either the push_tags array or the server's message text is stored on the activity before its
 * handler is sent message 3 or 4.
 */
package com.synebex.chelingwang.extra;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class PushTagsCallback implements Callback{//推送通知标签回调
	final WelcomeActivity welcomeActivity;
	PushTagsCallback(WelcomeActivity welcomeActivity){
		this.welcomeActivity=welcomeActivity;
	}
	@Override
	public void onFailure(Request request, IOException arg1) {

	}
	@Override
	public void onResponse(final Response response) throws IOException {
		final String htmlStr =  response.body().string();
		try {
			final JSONObject object=new JSONObject(htmlStr);
			Log.e("object","delete"+object.toString());
			if (object.getString("message").equals("ok")) {
				// The field is set before the message is posted, so the handler reads the new
				// array.
				welcomeActivity.push_tags=object. getJSONArray("push_tags");
				welcomeActivity.handler.sendEmptyMessage(3);//获取成功保存数据库
			}else{
				welcomeActivity.toast=object.getString("message");
				welcomeActivity.handler.sendEmptyMessage(4);//获取失败通知用户
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}					
	}
}
