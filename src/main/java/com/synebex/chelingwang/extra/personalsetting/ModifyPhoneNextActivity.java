/*
 * Second step of changing the bound phone: the user enters a new 11-character number, requests an
 * SMS code for it, and submits both codes. The old-number code arrives from the previous screen,
 * while the stored User supplies the id, current phone and token. The submit posts the old phone
 * and code, the new phone and code, and the device id. On an "ok" reply the returned profile
 * replaces the user, the main-thread handler saves it to the local database, and the personal
 * information screen opens. Any other reply shows the server's message, and after each successful
 * send a 60-second countdown blocks repeat SMS requests.
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPhoneNextActivity extends BaseActivity {

    private ImageView iv_return;
    private EditText et_phone;
    private ImageView iv_clear;
    private TextView tv_verification;
    private EditText et_verification;
    private TextView tv_agreement;
    private TextView tv_next;
    private TextView tv_return;
    private TextView tv_login;
    private TimeCount time;
    private SVProgressHUD loading;
    private FinalDb db;
    private User user;
    /**
     * Code for the old number, from the "verification" extra; sent as "captcha".
     */
    private String verification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone_next);
        db = FinalDb.create(this);
        verification = getIntent().getStringExtra("verification");
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        // Requires a stored User row; an empty table makes get(0) throw.
        user = db.findAll(User.class).get(0);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_phone = (EditText) findViewById(R.id.et_phone);
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the new-number field; the code field and the countdown are
                // untouched.
                et_phone.setText("");
            }
        });
        time = new TimeCount(60000, 1000);
        tv_verification = (TextView) findViewById(R.id.tv_verification);
        tv_verification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is checked only for emptiness and length: any 11 characters pass,
                // letters included, while 10 characters fail.
                if (et_phone.getText().toString().equals("")) {
                    Toast.makeText(ModifyPhoneNextActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
                } else if (et_phone.getText().toString().length() != 11) {
                    Toast.makeText(ModifyPhoneNextActivity.this, "手机格式不正确", Toast.LENGTH_LONG).show();
                } else {
                    getVerification();
                }
            }
        });
        et_verification = (EditText) findViewById(R.id.et_verification);
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is checked before the number, so when both are wrong the code message
                // appears; the number's emptiness test is also covered by its length test.
                if (et_verification.getText().toString().equals("")) {
                    Toast.makeText(ModifyPhoneNextActivity.this, "验证码不能为空", Toast.LENGTH_LONG).show();
                } else if (et_phone.getText().toString().equals("") || et_phone.getText().toString().length() != 11) {
                    Toast.makeText(ModifyPhoneNextActivity.this, "手机格式不正确", Toast.LENGTH_LONG).show();
                } else {
                    ModifyPhoneMethod();
                }
            }
        });
    }

    /**
     * Reads both input fields when the request is built, so edits made after the tap are not sent.
     */
    private void ModifyPhoneMethod() {
        this.loading.showWithStatus("请稍后");
        // The URL uses the id of the user loaded at setup.
        String url = "https://api.app.example/users/" + user.getId() + "/phone";
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Success depends only on "message" equalling "ok"; a missing field or
                    // malformed body throws JSONException, which is only printed.
                    if (jsonObject.getString("message").equals("ok")) {
                        user = new User();
                        // Replaces the field with the server's profile so the handler stores the
                        // updated number and token.
                        user = gson.fromJson(jsonObject.getJSONObject("profile").toString(), new TypeToken<User>() {
                        }.getType());
                        handler.sendEmptyMessage(1);
                    } else {
                        loading.dismiss();
                        Toast.makeText(ModifyPhoneNextActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()), new OkHttpClientManager.Param("captcha", verification),
                new OkHttpClientManager.Param("new_phone", et_phone.getText().toString()), new OkHttpClientManager.Param("new_captcha", et_verification.getText().toString()),
                new OkHttpClientManager.Param("device_id", BaseApp.getInstance().getDeviceId(this)), new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * Bound to the main thread's looper because it is created during activity construction; every
     * message, whatever its what, saves the user, dismisses the overlay and opens the next screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            db.update(user);
            loading.dismiss();
                    Intent intent = new Intent(ModifyPhoneNextActivity.this, PersonalInformationActivity.class);
                    startActivity(intent);
        }
    };

    /**
     * Sends the number typed in the new-phone field, whereas the first step sends the stored
     * number.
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
                        // The countdown starts only after an "ok" reply, so a failed send leaves
                        // the button usable.
                        time.start();
                        Toast.makeText(ModifyPhoneNextActivity.this, "发送成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ModifyPhoneNextActivity.this, res.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", et_phone.getText().toString()));
    }


    /**
     * Same countdown as the first step: each second it disables the send button and shows whole
     * seconds left, e.g. 7800 ms shows "7s"; on finish the label is reset and the button enabled.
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
