/*
 * First step of changing the bound phone: shows the stored user's current phone, lets the user
 * request an SMS code for it, and passes the typed code on to the next screen. The User is read
 * from the local FinalDb once at setup, and the label showing the phone is what the SMS request
 * sends. A successful send starts a 60-second countdown that locks the send button. The code is
 * not checked here, only required to be non-empty.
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

public class ModifyPhoneActivity extends BaseActivity {

    private ImageView iv_return;
    private EditText et_verification;
    private TextView tv_verification;
    private TextView tv_next;
    private TextView tv_user_phone;
    private SVProgressHUD loading;
    /**
     * Shared between the SMS callback that starts it and the timer callbacks that update the send
     * button.
     */
    private TimeCount time;
    private FinalDb db;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone);
        db = FinalDb.create(this);
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        // 60000 ms in total with a tick every 1000 ms, giving about sixty one-second label
        // updates.
        time = new TimeCount(60000, 1000);
        // Throws if no User row is stored, since get(0) is called on the result directly.
        user = db.findAll(User.class).get(0);
        tv_user_phone = (TextView) findViewById(R.id.tv_user_phone);
        tv_user_phone.setText(user.getPhone_full());
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 100 tells the caller this screen was left through the return button.
                setResult(100);
                finish();
            }
        });
        tv_verification = (TextView) findViewById(R.id.tv_verification);
        tv_verification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerification();
            }
        });
        et_verification = (EditText) findViewById(R.id.et_verification);
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_verification.getText().toString().equals("")) {
                    Toast.makeText(ModifyPhoneActivity.this, "验证码不能为空", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(ModifyPhoneActivity.this, ModifyPhoneNextActivity.class);
                    // The code travels under "verification"; the next screen sends it as "captcha"
                    // for the old number.
                    intent.putExtra("verification", et_verification.getText().toString());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends the number shown in the label to the SMS endpoint; the countdown starts only on an
     * "ok" reply, so a failed send leaves the button clickable for a retry.
     */
    private void getVerification() {
        this.loading.showWithStatus("正在发送");
        String url = "https://api.app.example/users/sms";
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                loading.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getString("message").equals("ok")) {
                        // Starting the timer here rather than at click time is what disables the
                        // button only while a sent code is pending.
                        time.start();
                        Toast.makeText(ModifyPhoneActivity.this, "发送成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ModifyPhoneActivity.this, res.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", tv_user_phone.getText().toString()));
    }

    /**
     * Turns the send button into a countdown: each tick disables it and shows whole seconds left,
     * e.g. 42300 ms remaining shows "42s" because integer division drops the fraction; on finish
     * it restores the label and makes it clickable again.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tv_verification.setText("验证");
            tv_verification.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_verification.setClickable(false);
            tv_verification.setText(millisUntilFinished / 1000 + "s");
        }
    }

}
