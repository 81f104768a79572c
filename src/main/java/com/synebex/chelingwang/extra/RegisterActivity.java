/*
 * First registration screen, where the user enters a phone number, requests an SMS code, then
 * enters the code and accepts the agreement. A code request first checks that the number is
 * non-empty and exactly 11 characters, then posts it. An "ok" reply starts a 60-second countdown
 * that disables the request button. The next button only checks input locally and passes the phone
 * and code as intent extras to RegisterNextActivity, which performs the actual registration. The
 * back and login buttons just finish this screen.
 */
package com.synebex.chelingwang.extra;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	private ImageView iv_return;//返回按钮
	private TextView tv_next,tv_verification,tv_login,tv_agreement;//下一步
	private EditText et_phone,et_verification;//手机号以及验证码编辑框
	@SuppressWarnings("deprecation")
	private TimeCount time;//倒数计时
	private CheckBox cb_agreement;//条款
	private ImageView iv_clear;//输入框清空
	private TextView tv_return;//返回
	private SVProgressHUD loading;//加载视图
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}


	@SuppressWarnings("deprecation")
	private void initView() {
		loading=new SVProgressHUD(this);
		iv_return=(ImageView)findViewById(R.id.iv_return);
		iv_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();//返回登录页面
			}
		});
		et_phone=(EditText)findViewById(R.id.et_phone);
		iv_clear=(ImageView)findViewById(R.id.iv_clear);
		iv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_phone.setText("");//清空手机号
			}
		});
		// The total is 60000 ms with a 1000 ms tick, so onTick fires about once a second and the
		// label counts down from about 60s. After one minute onFinish restores the button.
		time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		tv_verification=(TextView)findViewById(R.id.tv_verification);
		tv_verification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_phone.getText().toString().equals("")) {
					Toast.makeText(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
				} else if(et_phone.getText().toString().length()!=11){
					Toast.makeText(RegisterActivity.this, "手机格式不正确", Toast.LENGTH_LONG).show();
				}else{
					getVerification();//获取验证码
				}
			}
		});
		cb_agreement=(CheckBox)findViewById(R.id.cb_agreement);
		et_verification=(EditText)findViewById(R.id.et_verification);
		tv_login=(TextView)findViewById(R.id.tv_login);
		tv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//跳转登录页面
				finish();
			}
		});
		tv_next=(TextView)findViewById(R.id.tv_next);
		tv_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_verification.getText().toString().equals("")) {
					Toast.makeText(RegisterActivity.this, "验证码不能为空", Toast.LENGTH_LONG).show();
				} else if (!cb_agreement.isChecked()) {
					Toast.makeText(RegisterActivity.this, "请先同意示例网用户协议", Toast.LENGTH_LONG).show();
				} else if (et_phone.getText().toString().equals("") || et_phone.getText().toString().length()!=11) {
					Toast.makeText(RegisterActivity.this, "手机格式不正确", Toast.LENGTH_LONG).show();
				}else{//输入手机号以及验证码正确在跳转下一页面
					Intent intent=new Intent(RegisterActivity.this,RegisterNextActivity.class);
					intent.putExtra("phone", et_phone.getText().toString());	
					intent.putExtra("verification", et_verification.getText().toString());	
					startActivity(intent);
				}
			}
		});
		tv_agreement=(TextView)findViewById(R.id.tv_agreement);
		tv_agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterActivity.this,AgreementActivity.class);
				RegisterActivity.this.startActivity(intent);
			}
		});
	}

	// 获取验证码
	private void getVerification(){
		// The HUD is dismissed first in both callbacks, so it is gone after any reply, failure or
		// unparseable body.
		loading.showWithStatus("正在发送");
		String requestUrl="https://api.app-server.example/users/register_sms";
		OkHttpClientManager.postAsyn(requestUrl, new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException exception){
				loading.dismiss();
				Log.e("response", "请求失败！");
			}
			@Override
			public void onResponse(String response) {
				loading.dismiss();
				try {
					JSONObject object = new JSONObject(response);
					if (object.getString("message").equals("ok")) {
						// The timer starts only after the server accepts the request, so a
						// rejected number leaves the button usable for another try.
						time.start();// 开始倒数
						Toast.makeText(RegisterActivity.this, "发送成功", Toast.LENGTH_LONG).show();
					}else{
						// Any other message text from the server is shown to the user unchanged.
						Toast.makeText(RegisterActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			}
		}, new OkHttpClientManager.Param("phone",et_phone.getText().toString()));
	}

	// 定义一个倒计时的内部类
	@SuppressWarnings("deprecation")
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		@Override
		public void onFinish() {// 计时完毕时触发
			tv_verification.setText("验证");
			tv_verification.setClickable(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// start() calls onTick once right away, so the button is disabled immediately. It
			// stays disabled until onFinish re-enables it.
			tv_verification.setClickable(false);
			// Integer division drops the remainder, so 59500 ms left shows "59s".
			tv_verification.setText(millisUntilFinished / 1000 + "s");
		}
	}
}
