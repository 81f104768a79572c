/*
 * Wires each settings row in onCreate to start its screen. Logout reads the first stored User from
 * FinalDb and sends LogoutService's logout request, with PushTagsCallback receiving this activity.
 * The handler finishes the flow: message 1 signs out with push_tags and db, then opens login;
 * message 2 shows toast. The callback side must therefore write push_tags or toast before posting
 * 1 or 2.
 */
package com.synebex.chelingwang.extra.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.extra.intelligence.IntelligenceActivity;
import com.synebex.chelingwang.seller.activity.MyShopActivity;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.LoginActivity;
import com.synebex.chelingwang.extra.LogoutService;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;

/**
 * 设置: the manual, the version, reminders, and logging out (the server answers the push tags of
 * a device without a user).
 */
public class SettingActivity extends BaseActivity {
    /**
     * Read only by message 1, which passes it to LogoutService.signOut. It is package-private, so
     * code in this package can fill it.
     */
    JSONArray push_tags;
    /**
     * Holds the failure text that message 2 shows.
     */
    String toast;
    private ImageView iv_return;
    private View rl_intelligence, rl_shop, rl_handbook, rl_version, rl_remind;
    private TextView tv_logout;
    private SVProgressHUD loading;
    /**
     * Used both to find the stored user and to let signOut act on it.
     */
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
        // The seller's qualification and shop; the seller/denied message opens the qualification too.
        rl_intelligence = findViewById(R.id.rl_intelligence);
        rl_intelligence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, IntelligenceActivity.class));
            }
        });
        rl_shop = findViewById(R.id.rl_shop);
        rl_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, MyShopActivity.class));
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
        // Only the first stored user is used.
        List<User> list = db.findAll(User.class);
        if (list.size() == 0) {
            toLogin();
            return;
        }
        // The loading dialog stays up until the handler gets message 1 or 2.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.enqueue(LogoutService.logoutRequest(list.get(0)), new PushTagsCallback(this));
    }

    /**
     * Passes "out" = 1 to LoginActivity, and finishes so that settings is not left behind it.
     */
    private void toLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("out", 1);
        startActivity(intent);
        finish();
    }

    /**
     * Created as the activity is built on the UI thread, so every message sent to it is handled on
     * that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    loading.dismiss();
                    // The dialog is dismissed, then the sign-out runs with the push tags the
                    // server answered, and only after that is login opened.
                    LogoutService.signOut(SettingActivity.this, push_tags, db);
                    Toast.makeText(SettingActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                    toLogin();
                    break;
                case 2:
                    loading.dismiss();
                    // On failure the user stays signed in and the settings screen stays open.
                    Toast.makeText(SettingActivity.this, toast, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
}
