/*
 * Lets the user pick a business type from a fixed list and saves it as the "trade" field of the
 * stored user on the server. initView loads the first locally stored User, fills the list and maps
 * each row position to a code string that modifyBusiness sends in a PUT with the user's phone and
 * token. On an "ok" reply the returned profile replaces the user field, and a message to the
 * handler writes it to the local database, dismisses the progress dialog and closes the screen.
 * Any other reply shows the server's message and keeps the screen open.
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;

import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 修改经营类型
 */
public class ChoiceBusinessActivity extends AppCompatActivity {
    private ImageView iv_return;
    private ListView lv_business;
    /**
     * Row order decides the code that is sent: the first row sends "1", the fourth sends "4" and
     * the last row sends "0".
     */
    private static final String[] strs = new String[]{"修理厂", "汽配商", "车主", "保险公司",
            "其他"};
    //    数据
    private FinalDb db;
    private User user;
    private SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_business);
        db = FinalDb.create(getApplicationContext());
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        // Requests use this row's id, phone and token, so at least one User must be stored, or
        // get(0) throws IndexOutOfBoundsException.
        user = db.findAll(User.class).get(0);

        lv_business = (ListView) findViewById(R.id.lv_business);
        lv_business.setAdapter(new ArrayAdapter<String>(ChoiceBusinessActivity.this, android.R.layout.simple_list_item_1,
                strs));
        lv_business.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 3 map to codes "1" to "4", and any other position, which here can
                // only be the fifth row, maps to "0".
                if (position == 0) {
                    modifyBusiness("1");
                } else if (position == 1) {
                    modifyBusiness("2");
                } else if (position == 2) {
                    modifyBusiness("3");
                } else if (position == 3) {
                    modifyBusiness("4");
                } else {
                    modifyBusiness("0");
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
     * 修改经营类型
     */
    private void modifyBusiness(String business) {
        loading.showWithStatus("请稍后");
        // The progress dialog shown above is dismissed here on failure or a refused update, and in
        // the handler after a successful update.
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
                    // A reply that is not JSON, or has no "message" key, throws JSONException,
                    // which is caught below and only printed.
                    if (object.getString("message").equals("ok")) {
                        user = new User();
                        // The profile object in the reply is parsed into a fresh User, which
                        // replaces both the placeholder made just above and the user loaded at
                        // start.
                        user = gson.fromJson(object.getJSONObject("profile").toString(), new TypeToken<User>() {
                        }.getType());
                        // Saving to the database and closing are left to the handler, which is
                        // bound to the thread that built the activity.
                        handler.sendEmptyMessage(1);
                    } else {
                        loading.dismiss();
                        Toast.makeText(ChoiceBusinessActivity.this, object.getString("message"),Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("trade", business),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * Every message writes the current user back to FinalDb and hides the dialog, but only what ==
     * 1, the only value sent, closes the screen.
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
