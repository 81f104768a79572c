package com.synebex.chelingwang.extra.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.LoginActivity;
import com.synebex.chelingwang.rong.bean.Friend;

import io.rong.imkit.RongIM;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 设置: the manual, the version, reminders, and logging out (the server answers the push tags of
 * a device without a user).
 */
public class SettingActivity extends BaseActivity {
    JSONArray push_tags;
    String toast;
    private ImageView iv_return;
    private View rl_personal, rl_handbook, rl_version, rl_remind;
    private TextView tv_logout;
    private SVProgressHUD loading;
    private FinalDb db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        db = FinalDb.create(getApplicationContext());
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rl_personal = findViewById(R.id.rl_personal);
        rl_personal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // profile: issue 4 starts PersonalInformationActivity here
            }
        });
        rl_handbook = findViewById(R.id.rl_handbook);
        rl_handbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, HandBookActivity.class));
            }
        });
        rl_version = findViewById(R.id.rl_version);
        rl_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, VersionInformationActivity.class));
            }
        });
        rl_remind = findViewById(R.id.rl_remind);
        rl_remind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, RemindActivity.class));
            }
        });
        tv_logout = (TextView) findViewById(R.id.tv_logout);
        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    /** With nobody signed in there is nothing to log out of: the login screen opens. */
    private void logout() {
        List<User> list = db.findAll(User.class);
        if (list.size() == 0) {
            toLogin();
            return;
        }
        loading.showWithStatus("请稍后");
        Request request = new Request.Builder().url("https://api.carapp.example/users/logout")
                .post(new FormEncodingBuilder()
                        .add("phone", list.get(0).getPhone_full())
                        .add("token", list.get(0).getToken())
                        .build())
                .build();
        OkHttpClientManager.enqueue(request, new PushTagsCallback(this));
    }

    private void toLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("out", 1);
        startActivity(intent);
        finish();
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    loading.dismiss();
                    Set<String> set = new HashSet<String>();
                    for (int i = 0; i < push_tags.length(); i++) {
                        try {
                            set.add(push_tags.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    JPushInterface.setAlias(SettingActivity.this, "", null);
                    JPushInterface.setTags(SettingActivity.this, set, null);
                    db.deleteAll(User.class);
                    db.deleteAll(Friend.class);
                    RongIM.getInstance().logout();
                    Toast.makeText(SettingActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                    toLogin();
                    break;
                case 2:
                    loading.dismiss();
                    Toast.makeText(SettingActivity.this, toast, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
}
