/*
 * Shows the installed version name and asks the server whether a newer version exists.
 * getUpdataMsg shows the HUD and sends device id, OS type and app version in an asynchronous GET.
 * When the message is "ok", it parses the data object into versionBean and posts what 1. The
 * handler then hides the HUD and shows the v_updata marker when need_update is the string "true".
 * Only from then on does ll_updata get a click action, which either starts UpdataVersionUtils'
 * update check or reports that the app is current.
 */
package com.synebex.chelingwang.extra.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.synebex.chelingwang.extra.bean.VersionBean;
import com.synebex.chelingwang.widget.UpdataVersionUtils;

import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本信息
 */
public class VersionInformationActivity extends BaseActivity {
    private ImageView iv_return;
    private FinalDb db;
    private SVProgressHUD loading;
    private VersionBean versionBean;
    private View v_updata;
    private LinearLayout ll_updata;
    private TextView tv_version_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_information);
        db = FinalDb.create(getApplicationContext());
        // The HUD must exist before getUpdataMsg runs, because that method shows it at once.
        loading = new SVProgressHUD(this);
        initView();
        getUpdataMsg();
    }

    private void getUpdataMsg() {
        // Dismissed on network failure, on a non-ok message, or by the handler after success.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.StringCallback stringCallback = new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                final Gson gson = new Gson();
                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                    if (object.getString("message").equals("ok")) {
                        versionBean = new VersionBean();
                        // Set before what 1 is sent, because the handler reads versionBean as soon
                        // as it runs.
                        versionBean = gson.fromJson(object.getJSONObject("data").toString(),
                                new TypeToken<VersionBean>() {
                                }.getType());
                        handler.sendEmptyMessage(1);
                    } else {
                        loading.dismiss();
                        // The server's own message text becomes the toast.
                        Toast.makeText(VersionInformationActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        OkHttpClientManager.Param[] param = new OkHttpClientManager.Param[]{
                new OkHttpClientManager.Param("device_id", BaseApp.getInstance().getDeviceId(VersionInformationActivity.this)),
                new OkHttpClientManager.Param("os_type", "Android"),
                new OkHttpClientManager.Param("app_version", BaseApp.getInstance().getVersionName(VersionInformationActivity.this)),
        };
        // Asynchronous: the result reaches stringCallback, not this method.
        OkHttpClientManager.getAsyn("https://api.demo-service.example/check?", stringCallback, param);
    }

    private void initView() {
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        v_updata = findViewById(R.id.v_updata);
        ll_updata = (LinearLayout) findViewById(R.id.ll_updata);
        tv_version_code = (TextView) findViewById(R.id.tv_version_code);
        // The version label is filled from local package data, so it shows whether or not the
        // request succeeds.
        tv_version_code.setText(BaseApp.getInstance().getVersionName(this));
    }

    /**
     * Only what 1 is handled; any other message is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loading.dismiss();
                    // need_update is compared as text, so only the exact string "true" shows the
                    // marker; any other value, such as "false" or "1", hides it.
                    if (versionBean.getNeed_update().equals("true")) {
                        v_updata.setVisibility(View.VISIBLE);
                    } else {
                        v_updata.setVisibility(View.GONE);
                    }
                    // The listener is attached only here, after a successful check, and it reads
                    // versionBean at tap time.
                    ll_updata.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (versionBean.getNeed_update().equals("true")) {
                                UpdataVersionUtils.getInstance().setOnCheckUpdataProcessListener(new UpdataVersionUtils.OnCheckUpdataProcessListener() {
                                    @Override
                                    public void onCheckUpdataDone(int result, String message) {
                                        // 1：开始下载更新后退出应用
                                        if (1 == result) {
                                            // killProcess targets this app's own pid, and
                                            // System.exit(0) follows it; any other result leaves
                                            // the app running.
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                            System.exit(0);
                                        }
                                    }
                                });
                                // The listener is registered before checkUpdateInfo, so it is in
                                // place when the check reports back.
                                UpdataVersionUtils.getInstance().checkUpdateInfo(VersionInformationActivity.this, versionBean);
                            } else {
                                Toast.makeText(VersionInformationActivity.this,"当前已经是最新版本了",Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    break;
            }
        }
    };
}
