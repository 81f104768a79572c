/*
 * First step of changing the payment password. The screen shows the stored user's phone number,
 * asks the server to text a verification code to that number, and then runs a 60-second countdown
 * on the request button. The typed code is passed on to ModifyPayPwdNextActivity, which handles
 * the next step. TimeCount is the inner timer that updates the button's label and clickability. It
 * is started only after the SMS request returns "ok".
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.synebex.chelingwang.comm.user.User;

import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPayPwdActivity extends BaseActivity {
    private TimeCount time;
    private FinalDb db;
    private User user;
    private ImageView iv_return;
    private TextView tv_user_phone;//用户电话
    private EditText et_verification;//验证码
    private TextView tv_verification;//验证
    private TextView tv_next;//下一步按钮
    private SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pay_pwd);
        db = FinalDb.create(this);
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        // The timer runs 60000 ms with 1000 ms ticks, so the label counts down in whole seconds
        // for about a minute before it is restored.
        time = new TimeCount(60000, 1000);
        // Requires at least one stored User. Its full phone number is shown here, and that is the
        // number the SMS request uses.
        user = db.findAll(User.class).get(0);

        tv_user_phone = (TextView) findViewById(R.id.tv_user_phone);
        tv_user_phone.setText(user.getPhone_full());
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 100 is set before finishing, so the caller can tell that this screen
                // was left through the return button.
                setResult(100);
                finish();
            }
        });
        tv_verification = (TextView) findViewById(R.id.tv_verification);
        tv_verification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                获取验证码
                getVerification();
            }
        });
        et_verification = (EditText) findViewById(R.id.et_verification);
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is only checked for being non-empty here. It is forwarded as the
                // "verification" extra for the next screen to use.
                if (et_verification.getText().toString().equals("")) {
                    Toast.makeText(ModifyPayPwdActivity.this, "验证码不能为空", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(ModifyPayPwdActivity.this, ModifyPayPwdNextActivity.class);
                    intent.putExtra("verification", et_verification.getText().toString());
                    // startActivity without finish leaves this screen on the back stack under the
                    // next step.
                    startActivity(intent);
                }
            }
        });
    }

    /*
     * 获取验证码
     */
    private void getVerification() {
        loading.showWithStatus("正在发送");
        OkHttpClientManager.postAsyn("https://api.carservice.example/users/sms", new OkHttpClientManager.StringCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String s) {
                loading.dismiss();
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getString("message").equals("ok")) {
                        // The countdown starts only after an "ok" reply. A refused request or a
                        // failed one leaves the button's text and clickability as they were.
                        time.start();
                        Toast.makeText(ModifyPayPwdActivity.this, "发送成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ModifyPayPwdActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", tv_user_phone.getText().toString()));
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            tv_verification.setText("验证");
            tv_verification.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Each tick keeps the button disabled, and onFinish makes it clickable again.
            tv_verification.setClickable(false);
            // Integer division drops the remainder, so for example 42500 ms remaining shows as
            // "42s".
            tv_verification.setText(millisUntilFinished / 1000 + "s");
        }
    }
}
