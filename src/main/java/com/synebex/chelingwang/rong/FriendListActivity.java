/*
 * Lists the signed-in user's chat friends, sorted and grouped under initial-letter headers, with a
 * side bar for jumping between letters. onCreate takes the first stored User from FinalDb and
 * builds the views. Every onStart then reloads the list with that user's phone and token. The
 * response replaces friends, each entry gets a sort letter from getSortLetters, and the handler
 * sorts with FriendComparator and refreshes FriendAdapter. The adapter, the side bar and item
 * clicks all index into the same friends list.
 */
package com.synebex.chelingwang.rong;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.rong.bean.Friend;
import com.synebex.chelingwang.widget.CharacterParser;
import com.synebex.chelingwang.widget.FriendComparator;
import com.synebex.chelingwang.widget.SideBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友列表
 */
public class FriendListActivity extends BaseActivity {
    private ImageView iv_return;
    private List<Friend> friends = new ArrayList<Friend>();
    private ListView lv_car;
    private SVProgressHUD loading;
    private FriendAdapter friendAdapter;
    private String domian;
    private FriendComparator pinyinComparator;
    private FinalDb db;
    /**
     * Null when FinalDb holds no User; onStart checks it before any request.
     */
    private User user;

    @Override
    protected void onStart() {
        // onStart runs after onCreate and again each time the screen returns to the foreground,
        // for example after FriendDetailActivity closes, so the list is fetched again each time.
        super.onStart();
        // onCreate has already run, and getMessage needs user for its phone and token params:
        // with no stored user nothing is requested.
        if (user != null) {
            getMessage();
        } else {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);
        pinyinComparator = new FriendComparator();
        loading = new SVProgressHUD(this);
        db = FinalDb.create(this);
        // Only the first element returned by findAll is used.
        List<User> userList = db.findAll(User.class);
        if (userList.size() != 0) {
            user = userList.get(0);
        }
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lv_car = (ListView) findViewById(R.id.lv_car);
        friendAdapter = new FriendAdapter();
        lv_car.setAdapter(friendAdapter);
        lv_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FriendListActivity.this, FriendDetailActivity.class);
                // Positions match friends directly because the adapter reads friends with no offset.
                intent.putExtra("friend", friends.get(position));
                startActivity(intent);
            }
        });
        SideBar sb = (SideBar) findViewById(R.id.id_sidebar);
        TextView tvLetter = (TextView) findViewById(R.id.id_apha_dialog);
        sb.setTextView(tvLetter);
        sb.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = friendAdapter.getPositionForSection(s.charAt(0));
                // -1 means no friend has that letter, so the list stays where it is.
                if (position != -1) {
                    lv_car.setSelection(position);
                }
            }
        });
    }

    /**
     * Rows come straight from friends. Headers are right only once friends is sorted so that equal
     * letters are adjacent.
     */
    private class FriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(FriendListActivity.this).inflate(R.layout.ll_choice_friend, null);
            TextView tv_first = (TextView) view.findViewById(R.id.tv_first);
            TextView tv_carName = (TextView) view.findViewById(R.id.tv_carName);
            TextView tv_company = (TextView) view.findViewById(R.id.tv_company);
            SimpleDraweeView car_logo = (SimpleDraweeView) view.findViewById(R.id.car_logo);
            // The icon field is appended to a fixed host to form the image URL that the drawee
            // view loads.
            Uri uri = Uri.parse("https://ssl.user.picture.demo-service.example/" + friends.get(position).getIcon());
            car_logo.setImageURI(uri);
            // The header shows only on the first row with this letter. Example: with letters A, A,
            // C, rows 0 and 2 show "A" and "C", while row 1 finds the first 'A' at 0, not 1, and
            // hides its header.
            int myPostion = getPositionForSection(friends.get(position).getSortLetters().charAt(0));
            Log.e("myPostion", friends.get(position).getSortLetters());
            if (myPostion == position) {
                tv_first.setVisibility(View.VISIBLE);
                tv_first.setText(friends.get(position).getSortLetters());
            } else {
                tv_first.setVisibility(View.GONE);
            }
            tv_carName.setText(friends.get(position).getName());
            tv_company.setText(friends.get(position).getCompany());
            return view;
        }

        public int getSectionForPosition(int position) {
            // Returns the char code of the first sort letter, for example 66 for "B", the same
            // form getPositionForSection takes.
            return friends.get(position).getSortLetters().charAt(0);
        }

        /**
         * 根据分类首字母的Char值获取其第一次出现的位置，没有则返回-1
         */
        public int getPositionForSection(int section) {
            // A linear scan from the top, so the first match wins; it runs once per row drawn by
            // getView.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = friends.get(i).getSortLetters();
                // Upper-casing lets the stored letter match side-bar letters, although
                // getSortLetters already stores upper case or "#".
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }

            return -1;
        }
    }

    private void getMessage() {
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
                    // Success is the text "200" as returned by getString.
                    if (object.getString("code").equals("200")) {
                        loading.dismiss();
                        // friends is replaced here on the main thread, and the adapter is told at
                        // once; sorting and the sorted refresh wait for the handler.
                        friends = gson.fromJson(object.getJSONArray("data").toString(),
                                new TypeToken<List<Friend>>() {
                                }.getType());
                        for (int i = 0; i < friends.size(); i++) {
                            // Letters are assigned before the sort message is sent, because
                            // getView and getPositionForSection read them.
                            friends.get(i).setSortLetters(getSortLetters(friends.get(i)));
                        }
                        friendAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(1);
                    } else {
                        loading.dismiss();
                        Toast.makeText(FriendListActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        // The request needs user, and it is reached only through onStart's null check.
        OkHttpClientManager.getAsyn("https://api.demo-service.example/chat/friends?", stringCallback,
                new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * Derives the one-character section key. It takes the first character of getSelling's result
     * for the name and upper-cases it, keeping it if it is A–Z and otherwise using "#". Example: a
     * result of "li ming" gives "L", and "3d" gives "#".
     */
    public String getSortLetters(Friend friend) {
        String sortString;
        CharacterParser characterParser;
        characterParser = CharacterParser.getInstance();
        String pinyin = characterParser.getSelling(friend.getName());
        sortString = pinyin.substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortString.matches("[A-Z]")) {
        } else {
            sortString = "#";
        }
        return sortString;
    }

    /**
     * Only what 1 is handled: it sorts friends in place and refreshes, after which headers and
     * side-bar jumps follow the sorted order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loading.dismiss();
                    Collections.sort(friends, pinyinComparator);
                    friendAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
