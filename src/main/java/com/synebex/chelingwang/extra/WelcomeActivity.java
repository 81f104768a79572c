/*
 * Shows the welcome layout while it requests this device's push tags, adding the stored user's
 * phone and token to the query when a user exists. It opens MainActivity two seconds after
 * onCreate, whether or not that request has finished. The handler is the hand-off point: message 1
 * leaves the screen, message 3 turns push_tags into a set for JPush, and message 4 shows the text
 * in toast.
 */
package com.synebex.chelingwang.extra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.BaseApp;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The launcher: fetches this device's push tags (the signed-in user's, if one is stored) and
 * opens the home screen after a moment, signed in or not.
 */
public class WelcomeActivity extends BaseActivity {
	JSONArray push_tags;
	String toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		String url = "https://api.carapp.example/push_tags?device_id=" + BaseApp.getDeviceId(this);
		List<User> list = FinalDb.create(getApplicationContext()).findAll(User.class);
		if (list.size() != 0) {
			// Only the first stored user is sent.
			url += "&phone=" + list.get(0).getPhone_full() + "&token=" + list.get(0).getToken();
		}
		OkHttpClientManager.enqueue(new Request.Builder().url(url).build(), new PushTagsCallback(this));
		// The handler field is initialized during construction, before onCreate runs, so it can be
		// used here even though it is declared below.
		handler.sendEmptyMessageDelayed(1, 2000);
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1://进入首页
				startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
				finish();
				break;
			case 3://保存推送标签
				Set<String> set = new HashSet<String>();
				// Reads push_tags, so it must be assigned before message 3 is sent; an entry that
				// fails getString is logged and skipped.
				for (int i = 0; i < push_tags.length(); i++) {
					try {
						set.add(push_tags.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				JPushInterface.setTags(getApplicationContext(), set, null);
				break;
			case 4:
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
