/*
 * Signs out the stored account whenever the service is started. onStartCommand reads the saved
 * users from the local FinalDb and, if there is one, posts a logout request with its phone and
 * token. LogoutCallback reads the reply; on ok it stores the returned push tags in push_tags and
 * sends code 1. The handler turns code 1 into signOut, a notice, the login screen in a new task,
 * and stopSelf. Any other reply text is shown as a toast (code 2) before the service stops.
 * logoutRequest and signOut are static and get all their inputs as arguments.
 */
package com.synebex.chelingwang.extra;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.rong.bean.Friend;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started when the chat service reports this account signed in on another device: logs the stored
 * user out, then opens the login screen (out=1, back to MainActivity after a new login).
 */
public class LogoutService extends Service {
	/**
	 * Filled by LogoutCallback just before it sends code 1; signOut reads it in the handler.
	 */
	JSONArray push_tags;
	String toast;
	/**
	 * Opened in onStartCommand and reused by the handler when signOut deletes the stored user and
	 * friend records.
	 */
	private FinalDb db;

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				signOut(LogoutService.this, push_tags, db);
				Toast.makeText(LogoutService.this, "您的账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(LogoutService.this, LoginActivity.class);
				intent.putExtra("out", 1);
				// A Service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				stopSelf();
				break;
			case 2:
				Toast.makeText(LogoutService.this, toast, Toast.LENGTH_LONG).show();
				stopSelf();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first stored user is used; if none is saved, the service stops at once and
		// sends nothing.
		db = FinalDb.create(getApplicationContext());
		List<User> list = db.findAll(User.class);
		if (list.size() == 0) {
			stopSelf();
			// With START_NOT_STICKY, the system does not restart this service to repeat the logout
			// if its process is killed.
			return START_NOT_STICKY;
		}
		OkHttpClientManager.enqueue(logoutRequest(list.get(0)), new LogoutCallback(this));
		return START_NOT_STICKY;
	}

	/**
	 * Tells the server that the user signs out; the reply carries the push tags to clear.
	 */
	public static Request logoutRequest(User user) {
		return new Request.Builder().url("https://api.carapp.example/users/logout")
				.post(new FormEncodingBuilder()
						.add("phone", user.getPhone_full())
						.add("token", user.getToken())
						.build())
				.build();
	}

	/**
	 * Clears the push alias and push_tags, the stored user and friends, and the chat login.
	 */
	public static void signOut(Context context, JSONArray push_tags, FinalDb db) {
		// The server's tag array becomes a Set for setTags; an entry that cannot be read as a
		// string is printed and skipped.
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < push_tags.length(); i++) {
			try {
				set.add(push_tags.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JPushInterface.setAlias(context, "", null);
		JPushInterface.setTags(context, set, null);
		// Both tables are emptied in full, whatever rows they hold, before the chat logout.
		db.deleteAll(User.class);
		db.deleteAll(Friend.class);
		RongIM.getInstance().logout();
	}

	private static class LogoutCallback
		implements Callback
	{
		final LogoutService logoutService;

		LogoutCallback(LogoutService logoutService)
		{
			this.logoutService = logoutService;
		}

		public void onFailure(Request request, IOException e)
		{
		}

		public void onResponse(Response response)
			throws IOException
		{
			String htmlStr = response.body().string();
			try
			{
				JSONObject object = JSONObjectInstrumentation.init(htmlStr);
				Log.e("object", object.toString());
				// Only the text ok leads to the sign-out; any other message goes to the toast
				// branch, and text that does not parse is only printed.
				if (object.getString("message").equals("ok"))
				{
					this.logoutService.push_tags = object.getJSONArray("push_tags");
					this.logoutService.handler.sendEmptyMessage(1);
				}
				else
				{
					this.logoutService.toast = object.getString("message");
					this.logoutService.handler.sendEmptyMessage(2);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
