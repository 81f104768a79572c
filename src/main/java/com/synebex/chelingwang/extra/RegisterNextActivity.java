/*
 * Second registration screen, which takes the phone and SMS code passed from RegisterActivity and
 * collects a username and password. After local validation it posts these with device details to
 * the users endpoint. A "force_filling" reply is turned into a User carrying the returned tokens.
 * The handler then saves that User through FinalDb and opens MainActivity before this screen
 * finishes. Any other reply message is shown as a toast, and an unparseable reply shows a
 * network-problem toast.
 */
package com.synebex.chelingwang.extra;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.BaseApp;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class RegisterNextActivity extends BaseActivity {
	private TextView tv_register,tv_phone,tv_return,tv_login;
	private ImageView iv_return;//返回按钮
	private EditText et_password,et_password_repet,et_user_name;//密码输入框
	/**
	 * Requires the whole string to be one or more ASCII letters, digits or CJK ideographs from
	 * U+4E00 to U+9FA5.
	 */
	private String user_regx = "^[a-zA-Z0-9\\u4e00-\\u9fa5]+$";
	private String member_regx = "^\\d+$";
	private String at_regx = "[@]";
	private String phone,verification;
	private SVProgressHUD loading;//加载视图
	private User user;//用户信息
	private FinalDb db;//数据库	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_next);
		db=FinalDb.create(getApplicationContext());
		phone=getIntent().getStringExtra("phone");
		verification=getIntent().getStringExtra("verification");
		initView();
	}

	private void initView() {
		loading=new SVProgressHUD(this);
		tv_phone=(TextView)findViewById(R.id.tv_phone);
		tv_phone.setText(phone);
		iv_return=(ImageView)findViewById(R.id.iv_return);
		iv_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();//返回
			}
		});
		et_password=(EditText)findViewById(R.id.et_password);
		tv_register=(TextView)findViewById(R.id.tv_register);
		et_password_repet=(EditText)findViewById(R.id.et_password_repet);
		et_user_name=(EditText)findViewById(R.id.et_user_name);

		tv_login=(TextView)findViewById(R.id.tv_login);
		tv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterNextActivity.this,LoginActivity.class);
				startActivity(intent);//直接登陆
			}
		});

		tv_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure, so only one toast appears.
				// For example, the password "abc" reports the length rule even if the name is also
				// empty.
				if (et_password.getText().toString().length() <6 || et_password.getText().toString().length() >15) {
					Toast.makeText(RegisterNextActivity.this, "密码长度在6到15位之间", Toast.LENGTH_LONG).show();
				} else if (!et_password.getText().toString().equals(et_password_repet.getText().toString())) {
					Toast.makeText(RegisterNextActivity.this, "两次密码输入不一致", Toast.LENGTH_LONG).show();
				} else if (et_user_name.getText().toString().equals("")) {
					Toast.makeText(RegisterNextActivity.this, "用户名不能为空", Toast.LENGTH_LONG).show();
				} else if (!CheckNameForm(et_user_name.getText().toString(),user_regx)){
					Toast.makeText(RegisterNextActivity.this, "用户名只能包含数字，英文，中文", Toast.LENGTH_LONG).show();
				}else if(CheckNameForm(et_user_name.getText().toString(),member_regx)==true){
					Toast.makeText(RegisterNextActivity.this, "用户名不能是纯数字", Toast.LENGTH_LONG).show();
				}else if(CheckNameForm(et_user_name.getText().toString(),at_regx)==true){
					Toast.makeText(RegisterNextActivity.this, "用户名不能包含@符号", Toast.LENGTH_LONG).show();
				} else if(et_user_name.getText().toString().length()<2 || et_user_name.getText().toString().length()>10){
					Toast.makeText(RegisterNextActivity.this, "会员名长度在2到10位之间", Toast.LENGTH_LONG).show();
				}else{
					RegisterMethod();
				}
			}
		});
	}	

	private void RegisterMethod(){
		loading.showWithStatus("请稍后");
		Log.e("log","setUserVisibleHint"+System.currentTimeMillis()/1000+"."+System.currentTimeMillis()%1000);
		String requestUrl="https://api.app-server.example/users";
		OkHttpClientManager.postAsyn(requestUrl, new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException exception){
				// Only the HUD is dismissed on failure. No message is shown, and the user may tap
				// register again.
				loading.dismiss();
			}
			@Override
			public void onResponse(String response) {
				try {
					JSONObject object = new JSONObject(response);
					// Only "force_filling" counts as success here. Any other message is treated as
					// error text and shown.
					if (object.getString("message").equals("force_filling")) {//需要填写资料
						Gson gson = new Gson();
						user=new User();
						// Gson maps the profile object onto User by field name. The tokens sit
						// outside profile, so they are set separately.
						user = gson.fromJson(object.getJSONObject("profile").toString(), new TypeToken<User>(){}.getType());
						user.setToken(object.getString("token"));
						user.setChat_token(object.getString("chat_token"));
						// The handler, created with the activity on its thread, does the database
						// save and the navigation. The HUD stays visible until then.
						handler.sendEmptyMessage(1);//注册成功，保存用户信息
					}else{
						loading.dismiss();
						Toast.makeText(RegisterNextActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A reply missing message, profile, token or chat_token also lands here,
					// because getString and getJSONObject throw on missing keys.
					e.printStackTrace();
					loading.dismiss();
					Toast.makeText(RegisterNextActivity.this, "您的网络有问题", Toast.LENGTH_SHORT).show();
				}					
			}
		}, new OkHttpClientManager.Param("phone",phone),
				new OkHttpClientManager.Param("username",et_user_name.getText().toString()),
				new OkHttpClientManager.Param("password",et_password.getText().toString()),
				new OkHttpClientManager.Param("captcha",verification),
				new OkHttpClientManager.Param("device_id",BaseApp.getDeviceId(this)),
				new OkHttpClientManager.Param("device_brand",android.os.Build.BRAND),
				new OkHttpClientManager.Param("device_model",android.os.Build.MODEL),
				new OkHttpClientManager.Param("os_type","Android"),
				new OkHttpClientManager.Param("os_version",android.os.Build.VERSION.RELEASE),
				new OkHttpClientManager.Param("timestamp",System.currentTimeMillis()/1000+"."+System.currentTimeMillis()%1000));
	}

	/**
	 * Returns whether the whole string matches reg, not just part of it. The pattern is compiled
	 * on every call.
	 */
	private Boolean CheckNameForm(String str,String reg){
		Pattern p = Pattern.compile(reg); 
		Matcher m = p.matcher(str); 
		return m.matches();
	}

	//程序处理
	private Handler handler = new Handler() {  
		// msg.what is ignored, so any message saves user. RegisterMethod sends one only after user
		// has been filled from the reply.
		public void handleMessage(Message msg) {  
			db.save(user);//存入数据库
			loading.dismiss();
			Intent intent=new Intent(RegisterNextActivity.this,MainActivity.class);		
			// CLEAR_TOP removes the activities above an existing MainActivity in the task, and
			// finish() then also closes this screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Toast.makeText(RegisterNextActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();
			finish();
		};
	};

}
