/*
 * Changes the login password. The click handler checks three fields in a fixed order and shows a
 * toast for the first check that fails. When all checks pass, it posts the old and new passwords
 * with the stored user's phone and token to the user's change_password endpoint. An "ok" reply
 * goes through the handler, which shows a success toast and closes the screen. Any other reply
 * shows the server's message.
 */
package com.synebex.chelingwang.extra.personalsetting;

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
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;

import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity {
    private ImageView iv_return;
    private EditText et_old_password;//原密码
    private EditText et_new_password;//新密码
    private EditText et_repet_password;//确认新密码
    private TextView tv_modifypwd;//修改密码
    private FinalDb db;
    private User user;
    private SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        db=FinalDb.create(getApplicationContext());
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        // The first stored User must exist, or get(0) throws. Its id builds the URL, and its phone
        // and token go in the body.
        user = db.findAll(User.class).get(0);

        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_new_password= (EditText) findViewById(R.id.et_new_password);
        et_old_password= (EditText) findViewById(R.id.et_old_password);
        et_repet_password= (EditText) findViewById(R.id.et_repet_password);
        tv_modifypwd= (TextView) findViewById(R.id.tv_modifypwd);
        tv_modifypwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old password is checked only for being non-empty. The new one must also be 6
                // to 15 characters long.
                if (et_old_password.getText().toString().equals("")){
                    Toast.makeText(ModifyPasswordActivity.this,"原密码不能为空",Toast.LENGTH_LONG).show();
                }else if (et_new_password.getText().toString().equals("")){
                    Toast.makeText(ModifyPasswordActivity.this,"新密码不能为空",Toast.LENGTH_LONG).show();
                }else if (et_new_password.getText().toString().length()<6||et_new_password.getText().toString().length()>15){
                    Toast.makeText(ModifyPasswordActivity.this,"密码长度在6到15位之间",Toast.LENGTH_LONG).show();
                }else if (!et_repet_password.getText().toString().equals(et_new_password.getText().toString())){
                    Toast.makeText(ModifyPasswordActivity.this,"两次输入密码不一致",Toast.LENGTH_LONG).show();
                }else {
//                    修改密码
                    ModifyPasswordMethod();
                }
            }
        });
    }

    /**
     * The parameters are read from the fields when the request is built, right after the checks
     * pass.
     */
    private void ModifyPasswordMethod() {
        loading.showWithStatus("请稍后");
        // The path is built from the user id. For example, an id of 42 gives
        // ".../users/42/change_password".
        OkHttpClientManager.postAsyn("https://api.carservice.example/users/" + user.getId() + "/change_password", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String s) {
                // The dialog is dismissed before parsing, so it closes whatever the body contains.
                loading.dismiss();
                Log.e("response", s);
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getString("message").equals("ok")) {
                        handler.sendEmptyMessage(1);
                    } else {
                        // The server's message text is shown as is for any result other than "ok".
                        Toast.makeText(ModifyPasswordActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("old_password", et_old_password.getText().toString()),
                new OkHttpClientManager.Param("password", et_new_password.getText().toString()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * Unlike the profile screens, this handler writes nothing to FinalDb. It only reports success
     * and finishes.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
//              修改成功
                case 1:
                    Toast.makeText(ModifyPasswordActivity.this, "修改成功", Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    };

}
