/*
 * Lets the user choose a gender from two rows and saves it as the "gender" field of the stored
 * user through a PUT to the server. The first locally stored User supplies the id, phone and
 * token. A "male" choice is sent as the text "true" and a "female" choice as "false". On an "ok"
 * reply the returned profile replaces the user, and the handler writes it to the local database,
 * dismisses the progress dialog and finishes. Any other reply shows the server's message.
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

/*
 * 修改性别
 */
public class ChoiceSexActivity extends BaseActivity {
    private ImageView iv_return;
    private ListView lv_sex;
    /**
     * Position 0 ("男") is sent as true, and the other row as false.
     */
    private static final String[] strs = new String[]{"男", "女"};
    //    数据
    private FinalDb db;
    private User user;
    private SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_sex);
        db = FinalDb.create(getApplicationContext());
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        // At least one User must be stored, or get(0) throws IndexOutOfBoundsException. Its fields
        // are read again each time a request is built.
        user = db.findAll(User.class).get(0);

        lv_sex = (ListView) findViewById(R.id.lv_sex);
        lv_sex.setAdapter(new ArrayAdapter<String>(ChoiceSexActivity.this, android.R.layout.simple_list_item_1,
                strs));
        lv_sex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 counts as false, so the second row sends "false".
                if (position == 0) {
                    modifySex(true);
                } else {
                    modifySex(false);
                }
            }
        });
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /*
     * 修改性别
     */
    private void modifySex(Boolean sex) {
        loading.showWithStatus("请稍后");
        // The progress dialog is dismissed here on failure or a refused update, and in the handler
        // after a successful update.
        OkHttpClientManager.putAsyn("https://api.carservice.example/users/" + user.getId(), new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String s) {
                Log.e("response", s);
                Gson gson = new Gson();
                try {
                    JSONObject object = new JSONObject(s);
                    // A missing "message" key or a body that is not JSON ends in the JSONException
                    // handler below, which only prints the stack trace.
                    if (object.getString("message").equals("ok")) {
                        user = new User();
                        // The server's "profile" object, not the value picked here, becomes the
                        // user that the handler saves.
                        user = gson.fromJson(object.getJSONObject("profile").toString(), new TypeToken<User>() {
                        }.getType());
                        handler.sendEmptyMessage(1);
                    } else {
                        loading.dismiss();
                        Toast.makeText(ChoiceSexActivity.this, object.getString("message"),Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("gender", sex.toString()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * db.update and dismiss run for every message, and only what == 1 finishes the screen.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            db.update(user);
            loading.dismiss();
            switch (msg.what) {
//              修改成功
                case 1:
                    finish();
                    break;
            }
        }
    };
}
