/*
 * Resets a forgotten password with two requests. The code button checks that the phone field has
 * 11 characters, then posts the phone. On an "ok" reply it starts a 60-second TimeCount, which
 * disables the button and shows the seconds left. The confirm button checks the phone, the code, a
 * password of 6 to 15 characters and its repeat. It then posts phone, captcha and password, and
 * the screen finishes on "ok". Any other reply message is shown as a toast.
 */
package com.synebex.chelingwang.extra;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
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

/**
 * Forgotten password: a code is sent to the phone, then the phone, code and new password reset it.
 */
public class ForgetPwdActivity extends BaseActivity {
	private ImageView iv_return, iv_clear;
	private TextView tv_verification, tv_confirm;
	private EditText et_phone, et_verification, et_password, et_password_repet;
	private TimeCount time;//倒数计时
	private SVProgressHUD loading;//加载视图

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		initView();
	}

	private void initView() {
		loading = new SVProgressHUD(this);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		iv_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();//返回登录页面
			}
		});
		et_phone = (EditText) findViewById(R.id.et_phone);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);
		iv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_phone.setText("");//清空手机号
			}
		});
		et_verification = (EditText) findViewById(R.id.et_verification);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password_repet = (EditText) findViewById(R.id.et_password_repet);
		// 60000 ms in steps of 1000 ms: the button counts down for a minute and becomes clickable
		// again in onFinish.
		time = new TimeCount(60000, 1000);
		tv_verification = (TextView) findViewById(R.id.tv_verification);
		tv_verification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw text is checked without trimming, so spaces count towards the 11
				// characters.
				if (et_phone.getText().toString().equals("")) {
					Toast.makeText(ForgetPwdActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
				} else if (et_phone.getText().toString().length() != 11) {
					Toast.makeText(ForgetPwdActivity.this, "手机格式不正确", Toast.LENGTH_LONG).show();
				} else {
					getVerification();//获取验证码
				}
			}
		});
		tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same phone check as the code button, with one message for both empty and
				// wrong length.
				if (et_phone.getText().toString().equals("") || et_phone.getText().toString().length() != 11) {
					Toast.makeText(ForgetPwdActivity.this, "手机格式不正确", Toast.LENGTH_LONG).show();
				} else if (et_verification.getText().toString().equals("")) {
					Toast.makeText(ForgetPwdActivity.this, "验证码不能为空", Toast.LENGTH_LONG).show();
				} else if (et_password.getText().toString().length() < 6 || et_password.getText().toString().length() > 15) {
					Toast.makeText(ForgetPwdActivity.this, "密码长度在6到15位之间", Toast.LENGTH_LONG).show();
				} else if (!et_password.getText().toString().equals(et_password_repet.getText().toString())) {
					Toast.makeText(ForgetPwdActivity.this, "两次密码输入不一致", Toast.LENGTH_LONG).show();
				} else {
					resetPassword();
				}
			}
		});
	}

	// 获取验证码
	private void getVerification() {
		loading.showWithStatus("正在发送");
		// A network failure only dismisses the spinner and logs, and the user sees no message.
		OkHttpClientManager.postAsyn("https://api.app-server.example/users/sms", new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException exception) {
				loading.dismiss();
				Log.e("response", "请求失败！");
			}

			@Override
			public void onResponse(String response) {
				loading.dismiss();
				try {
					JSONObject object = new JSONObject(response);
					if (object.getString("message").equals("ok")) {
						// The countdown starts only after the server accepts, so a refused request
						// leaves the button usable.
						time.start();// 开始倒数
						Toast.makeText(ForgetPwdActivity.this, "发送成功", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ForgetPwdActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// A reply that is not JSON or lacks message shows nothing once the spinner
					// closes.
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("phone", et_phone.getText().toString()));
	}

	// 重置密码
	private void resetPassword() {
		loading.showWithStatus("请稍后");
		// The three fields are read when the request is built, after validation has passed.
		OkHttpClientManager.postAsyn("https://api.app-server.example/users/reset_password", new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException exception) {
				// A network failure closes the spinner silently, and the form keeps its input for
				// another try.
				loading.dismiss();
			}

			@Override
			public void onResponse(String response) {
				loading.dismiss();
				try {
					JSONObject object = new JSONObject(response);
					if (object.getString("message").equals("ok")) {
						Toast.makeText(ForgetPwdActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						// Finishing returns to the screen that opened this one.
						finish();
					} else {
						Toast.makeText(ForgetPwdActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("phone", et_phone.getText().toString()),
				new OkHttpClientManager.Param("captcha", et_verification.getText().toString()),
				new OkHttpClientManager.Param("password", et_password.getText().toString()));
	}

	// 定义一个倒计时的内部类
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the label and makes the button tappable once the minute has passed.
			tv_verification.setText("验证");
			tv_verification.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Set on every tick, so taps during the countdown cannot send another code.
			tv_verification.setClickable(false);
			// Whole seconds by integer division: 59400 ms left shows "59s".
			tv_verification.setText(millisUntilFinished / 1000 + "s");
		}
	}
}
