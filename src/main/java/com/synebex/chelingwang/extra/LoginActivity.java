/*
 * Logs a user in and prepares push and chat before leaving the screen. The login button checks
 * both fields and calls LoginMethod, which posts the credentials and device details. A reply of
 * "ok" or "force_filling" fills the user and push_tags fields and sends message 1 or 2 to the
 * handler. The handler stores the user, registers the JPush alias and tags, and calls Contect.
 * Contect connects RongIM and then getFriends, which fills friends and sends message 3 or 4. Those
 * messages store the friends and either close the screen or open PersonalInformationActivity, so
 * the fields are written by a callback before the message that reads them.
 */
package com.synebex.chelingwang.extra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.BaseApp;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.base.OkHttpClientManager.Param;
import com.synebex.chelingwang.base.OkHttpClientManager.StringCallback;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.personalsetting.PersonalInformationActivity;
import com.synebex.chelingwang.rong.DemoContext;
import com.synebex.chelingwang.rong.RongCloudEvent;
import com.synebex.chelingwang.rong.bean.Friend;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient.ConnectCallback;
import io.rong.imlib.RongIMClient.ErrorCode;
import io.rong.imlib.model.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private ImageView iv_return,iv_clear;
	private EditText et_userName,et_password;
	private TextView tv_register,tv_login,tv_forgetPwd,tv_return;
	private FinalDb db;
	private SVProgressHUD loading;
	/**
	 * Holds 1 when MainActivity should be started after login; any other value, including the
	 * default 0 when the extra is absent, returns result 100 to the caller instead.
	 */
	private int out;//判断是否是外部跳转过来
	/**
	 * Filled from the login response, then replaced in Contect by the first User row read from
	 * FinalDb.
	 */
	private User user;
	private ArrayList<Friend> friends;
	/**
	 * Tag list from the login response, read by handler messages 1 and 2.
	 */
	private JSONArray push_tags;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		db = FinalDb.create(getApplicationContext());
		out = getIntent().getIntExtra("out", 0);
		initView();
	}
	private void initView(){
		loading = new SVProgressHUD(this);
		et_userName = (EditText) findViewById(R.id.et_userName);
		et_password = (EditText) findViewById(R.id.et_password);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_register = (TextView) findViewById(R.id.tv_register);
		iv_return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LoginActivity.this.finish();
			}
		});
		tv_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				startActivity(intent);
			}
		});
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The username is checked first, so with both fields empty only the username toast
				// appears and no request is sent.
				if(TextUtils.isEmpty(et_userName.getText().toString())){
					Toast.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_LONG).show();
				}else if(TextUtils.isEmpty(et_password.getText().toString())){
					Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
				}else{
					LoginMethod();
				}
			}
		});
		iv_clear = (ImageView) findViewById(R.id.iv_clear);
		iv_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				et_userName.setText("");
			}
		});
		
		tv_forgetPwd = (TextView) findViewById(R.id.tv_forgetPwd);
		 tv_forgetPwd.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(LoginActivity.this,ForgetPwdActivity.class);
			startActivity(intent);
		}
	});
	}
	
	private void LoginMethod(){
		TelephonyManager tm= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.getDeviceId();
		// The progress view stays up until a non-ok message, a failed request, a failed friend
		// fetch or handler message 3 or 4 dismisses it.
		loading.showWithStatus("请稍后");
		StringCallback stringCallback = new StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
		    	try {
					JSONObject jsonObject = new JSONObject(response);	
					// The message value picks the path: "ok" leads to message 1 and
					// "force_filling" to message 2; both parse the same profile, token, chat_token
					// and push_tags fields.
					if(jsonObject.getString("message").equals("ok")){
						user = new User();
						user = gson.fromJson(jsonObject.getJSONObject("profile").toString(), new TypeToken<User>(){}.getType());
						user.setToken(jsonObject.getString("token"));
						user.setChat_token(jsonObject.getString("chat_token"));
						push_tags = jsonObject.getJSONArray("push_tags");
						handler.sendEmptyMessage(1);
					}
					//强制填写资料
					else if(jsonObject.getString("message").equals("force_filling")){
						user = new User();
						user = gson.fromJson(jsonObject.getJSONObject("profile").toString(), new TypeToken<User>(){}.getType());
						user.setToken(jsonObject.getString("token"));
						user.setChat_token(jsonObject.getString("chat_token"));
						push_tags = jsonObject.getJSONArray("push_tags");
						handler.sendEmptyMessage(2);
					}
					else{
						loading.dismiss();
						Toast.makeText(LoginActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Request arg0, IOException arg1) {
				loading.dismiss();
				Log.e("response", "请求失败");
				Toast.makeText(LoginActivity.this, "请求失败！", Toast.LENGTH_SHORT).show();
			}
		};
		BaseApp.getInstance();
		// The account, password and device details go in one asynchronous POST; its answer arrives
		// in stringCallback above.
		OkHttpClientManager.postAsyn("https://api.carapp.example/users/login", stringCallback ,
				new Param("account",et_userName.getText().toString()),
				new Param("password",et_password.getText().toString()),
				new Param("device_id",BaseApp.getDeviceId(this)),
				new Param("device_brand",android.os.Build.BRAND),
				new Param("device_model",android.os.Build.MODEL),
				new Param("os_type","Android"),
				new Param("os_version",android.os.Build.VERSION.RELEASE),
				new Param("timestamp",System.currentTimeMillis()/1000+"."+System.currentTimeMillis()%1000));
	}
	
	/**
	 * The from value decides the follow-up message: 1 sends message 3, and any other value sends
	 * message 4.
	 */
	private void getFriends(final int from){
		StringCallback stringCallback = new StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Log.e("response", response);
				Gson gson = new Gson();
		    	try {
					JSONObject jsonObject = new JSONObject(response);	
					// The code is compared as a string, so the friend list is only parsed when the
					// field reads exactly "200".
					if(jsonObject.getString("code").equals("200")){
						friends = new ArrayList<Friend>();
						friends = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<Friend>>(){}.getType());
						
						if(from == 1){
							handler.sendEmptyMessage(3);
						}else{
							handler.sendEmptyMessage(4);
						}
					}else{
						loading.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Request arg0, IOException arg1) {
				loading.dismiss();
			}
		};
		
		// The parameters come from the user field, so this runs only after Contect has set it.
		OkHttpClientManager.getAsyn("https://api.carapp.example/chat/friends?",
				stringCallback,
				new Param("phone",user.getPhone_full()),
				new Param("token",user.getToken()));
	}
	
	/**
	 * Connects only when at least one User row exists, and uses the first row of the table, not
	 * the object parsed from the login reply. With no stored row, nothing further runs.
	 */
	public void Contect(final int from){
		/**
		 * IMKit SDK调用第一步 建立连接
		 */
		List<User> list = db.findAll(User.class);
		if(list.size()!=0){
			user = list.get(0);
			RongIM.connect(user.getChat_token(), new ConnectCallback() {

				@Override
				public void onTokenIncorrect() {

					Log.e("tag", "onTokenIncorrect");

				}

				@Override
				public void onSuccess(String userid) {

					Log.e("tag", "onSuccess--------------------------->");
					// The stored display name and avatar become the chat identity under the user
					// id returned by the connection.
					String name = user.getShow_name();
					String imgUrl = "";
					// A null avatar becomes an empty string, so Uri.parse always receives a
					// non-null value.
					if (user.getAvatar() != null) {
						imgUrl = user.getAvatar();
					}
					RongIM.getInstance().setCurrentUserInfo(
							new UserInfo(userid, name, Uri.parse(imgUrl)));
					RongCloudEvent.getInstance().setOtherListener();
					// The friend fetch starts only after the chat connection succeeds, so messages
					// 3 and 4 always follow a successful connect.
					getFriends(from);
				}

				@Override
				public void onError(ErrorCode errorcode) {
					Log.e("tag", "onError");
					setResult(100);
					finish();
				}
			});
		}

	}

	/**
	 * Messages 1 and 2 finish the login setup, and messages 3 and 4 finish after the friend list
	 * has loaded.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(LoginActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();
				// Saving must come before Contect, because Contect reads the user back from the
				// database.
				db.save(user);
				// The push alias is the prefix plus the user id, so id 42 gives "clw_42".
				JPushInterface.setAlias(LoginActivity.this, "clw_"+user.getId(),new TagAliasCallback() {
			
			@Override
			public void gotResult(int arg0, String arg1,
					Set<String> arg2) {
				
			}
		});
			// Each tag read as a string goes into the set; an entry that throws is skipped and the
			// rest are still sent.
			Set<String> set = new HashSet<String>();
			for (int i = 0; i < push_tags.length(); i++) {
				try {
					set.add(push_tags.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			JPushInterface.setTags(LoginActivity.this, set, new TagAliasCallback() {
				
				@Override
				public void gotResult(int arg0, String arg1, Set<String> arg2) {
					
				}
			});
				Contect(1);
				break;
			// Same steps as message 1, but Contect(2) leads to message 4 and the profile screen
			// instead of message 3.
			case 2:
				Toast.makeText(LoginActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();
				db.save(user);
				JPushInterface.setAlias(LoginActivity.this, "clw_"+user.getId(),new TagAliasCallback() {
					
					@Override
					public void gotResult(int arg0, String arg1,
							Set<String> arg2) {
						
					}
				});
			Set<String> set1 = new HashSet<String>();
			for (int i = 0; i < push_tags.length(); i++) {
				try {
					set1.add(push_tags.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			JPushInterface.setTags(LoginActivity.this, set1, new TagAliasCallback() {
				
				@Override
				public void gotResult(int arg0, String arg1, Set<String> arg2) {
					
				}
			});
				Contect(2);
				break;
			case 3:
				// The chat helpers are set up here, once the friend list is in memory, before the
				// screen closes.
				RongCloudEvent.init(LoginActivity.this);
				DemoContext.init(LoginActivity.this);
				RongCloudEvent.getInstance().initDefaultListener();
				loading.dismiss();
				// If any friends are already stored, each fetched friend already stored is updated
				// and a new one saved; otherwise each is saved new.
				if(db.findAll(Friend.class)!=null&&db.findAll(Friend.class).size()!=0){
					for (int i = 0; i < friends.size(); i++) {
						// A friend whose id is already stored is updated in place; for example, a
						// stored id 7 is updated while a new id 9 is inserted.
						if(db.findById(friends.get(i).getId(), Friend.class)!=null){
							db.update(friends.get(i));
						}else{
							db.save(friends.get(i));
						}
					}
				}else{
					for (int i = 0; i < friends.size(); i++) {
						db.save(friends.get(i));
					}
				}
			    
				// With out equal to 1, CLEAR_TOP brings an existing MainActivity to the front and
				// removes the screens above it.
				if(out==1){
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}else{
					setResult(100);
					finish();
				}
				break;
			case 4:
				RongCloudEvent.init(LoginActivity.this);
				DemoContext.init(LoginActivity.this);
				RongCloudEvent.getInstance().initDefaultListener();
				loading.dismiss();
				// Same merge as message 3: matching ids are updated and the rest are saved.
				if(db.findAll(Friend.class)!=null&&db.findAll(Friend.class).size()!=0){
					for (int i = 0; i < friends.size(); i++) {
						if(db.findById(friends.get(i).getId(), Friend.class)!=null){
							db.update(friends.get(i));
						}else{
							db.save(friends.get(i));
						}
					}
				}else{
					for (int i = 0; i < friends.size(); i++) {
						db.save(friends.get(i));
					}
				}
				// The user must fill in the profile, so the profile screen opens and this screen
				// closes without setting a result.
				Toast.makeText(LoginActivity.this, "请先完善用户信息", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(LoginActivity.this, PersonalInformationActivity.class);
				startActivity(intent);
				finish();
				break;

			default:
				break;
			}
		};
	};
}
