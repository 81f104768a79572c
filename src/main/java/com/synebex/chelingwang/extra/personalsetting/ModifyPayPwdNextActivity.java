/*
 * Second step of changing the payment password: takes the verification code passed in from the
 * previous screen, asks for the new password twice, and posts it with the stored user's phone and
 * token. The single stored User row is read from the local FinalDb during view setup, and both the
 * URL and the request parameters come from it. On an "ok" reply the profile in the response
 * replaces that user. A message to the main-thread handler then writes it back to the database and
 * opens the personal information screen. Any other reply shows the server's message as a toast.
 */
package com.synebex.chelingwang.extra.personalsetting;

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
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;

import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改支付密码下一步
 */
public class ModifyPayPwdNextActivity extends BaseActivity {

    private ImageView iv_return;
    private EditText et_password;
    private EditText et_password_repet;
    private TextView tv_confirm;
    private SVProgressHUD loading;
    private FinalDb db;
    private User user;
    private String captcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pay_pwd_next);
        db = FinalDb.create(this.getApplicationContext());
        // The code arrives under the "verification" extra and is sent as the "captcha" parameter;
        // it is null if the starting intent lacks that extra.
        captcha = getIntent().getStringExtra("verification");
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        // Assumes at least one User row is stored; get(0) throws on an empty table, so a logged-in
        // user must be saved before this screen opens.
        user = db.findAll(User.class).get(0);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_password = (EditText) findViewById(R.id.et_password);
        et_password_repet = (EditText) findViewById(R.id.et_password_repet);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty first, then mismatch with the repeat field, and only
                // input passing both reaches the network call.
                if (et_password.getText().toString().equals("")) {
                    Toast.makeText(ModifyPayPwdNextActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
                } else if (!et_password.getText().toString().equals(et_password_repet.getText().toString())) {
                    Toast.makeText(ModifyPayPwdNextActivity.this, "两次密码不一致", Toast.LENGTH_LONG).show();
                } else {
                    confirmMethod();
                }
            }
        });
    }

    private void confirmMethod() {
        // The overlay stays up until the failure callback, a non-ok reply, or the handler
        // dismisses it.
        this.loading.showWithStatus("请稍后");
        String url = "https://api.app.example/users/" + user.getId() + "/payment_password";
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
                    // Success is decided only by the "message" field equalling "ok"; a reply
                    // without that field throws JSONException, which is only printed.
                    if (jsonObject.getString("message").equals("ok")) {
                        user = new User();
                        // The "profile" object is parsed into a User that replaces the field, so
                        // the handler persists the server's data rather than the earlier local
                        // row.
                        user = gson.fromJson(jsonObject.getJSONObject("profile").toString(), new TypeToken<User>() {
                        }.getType());
                        handler.sendEmptyMessage(1);
                    } else {
                        loading.dismiss();
                        Toast.makeText(ModifyPayPwdNextActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()), new OkHttpClientManager.Param("captcha", captcha),
                new OkHttpClientManager.Param("password", et_password.getText().toString()), new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing the
     * activity, the main thread, and the database and UI work runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The update and dismissal run for any message; only what == 1 opens the next screen.
            db.update(user);
            loading.dismiss();
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent(ModifyPayPwdNextActivity.this, PersonalInformationActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

}
