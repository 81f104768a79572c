/*
 * Lets the signed-in user search for accounts and send a friend request from the results. onCreate
 * loads the first stored User from the local FinalDb, then initView wires the cancel label, the
 * keyboard search action and the list adapter. A search calls getFriend, whose async response
 * replaces results and posts message 1 to handler, which then notifies the adapter. Tapping the
 * add label on a row that is not yet a friend calls addFriend, which closes the screen on success.
 * Both requests send the stored user's phone and token, so they rely on onCreate having found a
 * user.
 */
package com.synebex.chelingwang.rong;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.rong.bean.Friend;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendSearchActivity extends AppCompatActivity {
    private TextView tv_cancle;
    private EditText et_search;
    private ListView lv_friend;
    private ResultAdapter resultAdapter;
    /**
     * Starts as an empty list, so getCount returns 0 and the list shows nothing before the first
     * search.
     */
    private List<Friend> results=new ArrayList<>();
    /**
     * Holds the endpoint of the most recent request; getFriend and addFriend each overwrite it
     * just before sending.
     */
    private String domian;
    private SVProgressHUD loading;
    private FinalDb db;
    private User user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_search);
        loading=new SVProgressHUD(this);
        db=FinalDb.create(this);
        // Only the first stored User is used; if the table is empty, user stays null.
        List<User> userList=db.findAll(User.class);
        if (userList.size() != 0) {
            user = userList.get(0);
        }
        initView();
    }

    private void initView() {
        tv_cancle=(TextView)findViewById(R.id.tv_cancle);
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_search=(EditText)findViewById(R.id.et_search);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search key is handled; returning false for other actions
                // leaves them to the default editor behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    //关闭键盘
                    InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the window token of the currently focused view to close the soft
                    // keyboard before the search starts.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // The check compares the raw text with the empty string, so a query made only
                    // of spaces is not caught here and is sent.
                    if (et_search.getText().toString().equals("")){
                        Toast.makeText(FriendSearchActivity.this, "搜索不能为空", Toast.LENGTH_LONG).show();
                    }else {
                        getFriend(et_search.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
        lv_friend=(ListView)findViewById(R.id.lv_friend);
        resultAdapter=new ResultAdapter();
        lv_friend.setAdapter(resultAdapter);


    }



    private void getFriend(String query) {
        // The HUD shown here is dismissed by onFailure and by both code branches of onResponse.
        loading.showWithStatus("请稍后");
        domian="https://api.app.example/chat/search?";
        // 创建一个Request
        OkHttpClientManager.getAsyn(domian, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                    // Success is the string "200" in the code field; the data array is parsed only
                    // in that case.
                    if (object.getString("code").equals("200")){
                        loading.dismiss();
                        Type listTypes = new TypeToken<List<Friend>>(){}.getType();
                        // results is replaced, not mutated. The adapter reads the field on every
                        // call, so it sees the new list once notified.
                        results = gson.fromJson(String.valueOf(object.getJSONArray("data")),listTypes);
                        // Posting message 1 leaves notifyDataSetChanged to handler.handleMessage
                        // rather than calling it inside the network callback.
                        handler.sendEmptyMessage(1);
                    }else {
                        loading.dismiss();
                        // Any code other than "200" is reported as no such account, and the
                        // previous results stay on screen.
                        Toast.makeText(FriendSearchActivity.this, "暂无此账号", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        },
                new OkHttpClientManager.Param("phone",user.getPhone_full()),
                new OkHttpClientManager.Param("q",query),
                new OkHttpClientManager.Param("token",user.getToken()));
    }

    /**
     * Sends target_id as a POST together with the user's phone and token; on "200" it shows
     * success and finish() closes the search screen.
     */
    private void addFriend(String id) {
        loading.showWithStatus("请稍后");
        domian="https://api.app.example/chat/friends/add";
        // 创建一个Request
        OkHttpClientManager.postAsyn(domian, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                    if (object.getString("code").equals("200")){
                        loading.dismiss();
                        Toast.makeText(FriendSearchActivity.this, "添加成功", Toast.LENGTH_LONG).show();
                        finish();
                    }else {
                        loading.dismiss();
                        Toast.makeText(FriendSearchActivity.this, "添加失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        },
                new OkHttpClientManager.Param("phone",user.getPhone_full()),
                new OkHttpClientManager.Param("target_id",id),
                new OkHttpClientManager.Param("token",user.getToken()));
    }
    //主线程更新UI
    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 is the only one handled; getFriend sends it after replacing results.
                case 1:
                    resultAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adapter over results. Rows are inflated anew on every getView call and convertView is never
     * reused, so no row can carry a click listener left over from another entry.
     */
    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item ids cannot tell entries apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view= LayoutInflater.from(FriendSearchActivity.this).inflate(R.layout.ll_search_friend, null);
            TextView tv_carName=(TextView)view.findViewById(R.id.tv_carName);
            TextView tv_company=(TextView)view.findViewById(R.id.tv_company);
            TextView tv_add_friend=(TextView)view.findViewById(R.id.tv_add_friend);
            SimpleDraweeView car_logo=(SimpleDraweeView)view.findViewById(R.id.car_logo);
            // The icon field is appended to a fixed image host; an icon of "a.png" becomes that
            // host followed by "a.png".
            Uri uri = Uri.parse( "https://pictures.app.example/" + results.get(position).getIcon());
            car_logo.setImageURI(uri);
            tv_carName.setText(results.get(position).getName());
            tv_company.setText(results.get(position).getCompany());
            // Friends get the label and no listener. For others, the click reads results when
            // tapped, using the captured final position.
            if (results.get(position).getFriend()){
                tv_add_friend.setText("已为好友");
            }else {
                tv_add_friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads results at tap time with the position captured when the row was
                        // built, then sends that entry's id to addFriend.
                        addFriend(results.get(position).getId());
                    }
                });
            }
            return view;
        }


    }
}
