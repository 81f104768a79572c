/*
 * Shows the right-hand menu: a paged list of the signed-in user's messages, plus shortcuts to
 * chat, login and the profile. The host calls loadData after onCreateView, and loadData wires the
 * views. Pulling down restarts at page 1 and pulling up asks for the next page. getMessage sends
 * the request, stores a parsed page in addmessagelist and sends the handler code 1, or code 2 for
 * an empty page; the handler then appends the page and moves startPage on. Every login check here
 * is the same: at least one User row in the FinalDb store.
 */
package com.synebex.chelingwang.extra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.bean.MyMessage;
import com.synebex.chelingwang.extra.personalsetting.PersonalInformationActivity;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuRightFragment extends BaseFragement {
    private View rootView;
    private PullToRefreshListView lv_message;
    //消息集合
    private ArrayList<MyMessage> messagesList = new ArrayList<>();
    //当前页
    private int startPage = 0;
    //每页条数
    private int pageSize = 10;
    private MessageListAdapter messageListAdapter;
    public User user;
    private FinalDb db;
    private static ImageView unreadcount_not, unreadcount_have;
    /**
     * Hands one parsed page from the response callback to the handler. It is replaced on every
     * non-empty page, and handler case 1 appends it whole to messagesList.
     */
    private ArrayList<MyMessage> addmessagelist;
    private int total_pages;
    /**
     * Applies getMessage's results to the list, since the request callback only sends a code. Code
     * 1 appends the page and advances startPage, so after a pull-down loads page 1 the next
     * pull-up asks for page 2, then 3, and so on. startPage begins at 0, so a pull-up before any
     * pull-down asks for page 0.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    startPage++;
                    messagesList.addAll(addmessagelist);
                    lv_message.onRefreshComplete();
                    messageListAdapter.notifyDataSetChanged();
                    for (int i = 0; i < messagesList.size(); i++) {
                        if (!messagesList.get(i).getRead()) {
                            break;
                        }
                    }
                    break;
                // An empty page. When startPage is still 1, the pull-down has just emptied the
                // list, so the adapter is only refreshed to show no rows. On any other page the
                // user is told there is nothing more.
                case 2:
                    if(startPage==1){
                        lv_message.onRefreshComplete();
                        messageListAdapter.notifyDataSetChanged();
                    }else {
                        lv_message.onRefreshComplete();
                        Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();

                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout and opens the store here. The views are looked up later in
        // initView, which needs rootView to be set by this method.
        rootView = inflater.inflate(R.layout.right_menu_layout, container, false);
        db = FinalDb.create(getActivity());
        return rootView;
    }

    private void initView() {
        unreadcount_not = (ImageView) rootView.findViewById(R.id.unreadcount_not);
        unreadcount_have = (ImageView) rootView.findViewById(R.id.unreadcount_have);

        lv_message = (PullToRefreshListView) rootView.findViewById(R.id.lv_message);
        messageListAdapter = new MessageListAdapter();
        lv_message.setAdapter(messageListAdapter);
        lv_message.getRefreshableView().setSelector(android.R.color.transparent);
        // BOTH lets the list be pulled from the top to restart and from the bottom to load the
        // next page; these are the two callbacks below.
        lv_message.setMode(PullToRefreshBase.Mode.BOTH);
        lv_message.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (db.findAll(User.class).size() != 0) {
                    // The list is replaced rather than cleared. The adapter reads the messagesList
                    // field on every call, so it is told at once that the old rows are gone.
                    startPage = 1;
                    messagesList = new ArrayList<MyMessage>();
                    messageListAdapter.notifyDataSetChanged();
                    getMessage(startPage);
                } else {
                    lv_message.onRefreshComplete();
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                }

            }

            // Asks again for startPage, which the handler has already moved past the last loaded
            // page. With no stored User, the refresh is ended at once so the indicator does not
            // keep spinning.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (db.findAll(User.class).size() != 0) {
                    getMessage(startPage);
                } else {
                    lv_message.onRefreshComplete();
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                }

            }
        });
        lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                // The position counts the pull-to-refresh header row of the inner ListView, so
                // position 1 is messagesList index 0. The host activity is finished right after
                // the detail screen starts.
                intent.putExtra("message", messagesList.get(position - 1));
                startActivityForResult(intent, 200);
                getActivity().finish();
            }
        });
        // Both unread icons behave the same: they open the RongIM conversation list when a User is
        // stored, and otherwise open login with request code 1.
        unreadcount_not.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (db.findAll(User.class).size() != 0) {
                    RongIM.getInstance().startConversationList(getActivity());

                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
        unreadcount_have.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (db.findAll(User.class).size() != 0) {
                    RongIM.getInstance().startConversationList(getActivity());

                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
        // 个人资料: the profile, for a stored User; otherwise login first, as the unread icons do.
        rootView.findViewById(R.id.tv_personal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (db.findAll(User.class).size() != 0) {
                    startActivity(new Intent(getActivity(), PersonalInformationActivity.class));
                } else {
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
                }
            }
        });
    }

    /**
     * Calls initView, which reads rootView, so this has to run after onCreateView; each call
     * builds a new adapter and new listeners.
     */
    @Override
    public void loadData() {
        initView();

    }

    /**
     * The page number is passed in rather than read from the field. The field is advanced only by
     * the handler once a non-empty page has arrived, so a failed request leaves startPage
     * unchanged and the same page is asked for again.
     */
    private void getMessage(final int startPage) {
        // The first stored User supplies the phone and token for every message request. It is
        // read here, after the pull handlers have checked that one is stored, so the menu also
        // opens before anyone has logged in.
        user = db.findAll(User.class).get(0);
        // The four Params at the end of this call carry the phone, the page number, the page size
        // of 10 and the token.
        OkHttpClientManager.getAsyn("https://api.shop-backend.example/messages?",
                new OkHttpClientManager.StringCallback() {

                    @Override
                    public void onFailure(Request request, IOException e) {
                        lv_message.onRefreshComplete();
                        Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(String response) {

                        Log.e("response", "getMessage" + response);
                        Gson gson = new Gson();
                        try {
                            JSONObject data = new JSONObject(response);
                            // Only a message of "ok" counts as success. Any other value is shown
                            // to the user as the error text, and the refresh is ended.
                            if (data.getString("message").equals("ok")) {
                                total_pages = data.getInt("total_pages");
                                if (data.getJSONArray("data") == null || data.getJSONArray("data").length() == 0) {
                                    handler.sendEmptyMessage(2);
                                } else {
                                    addmessagelist = new ArrayList<>();
                                    // Gson needs the TypeToken to build MyMessage elements rather
                                    // than generic maps. The result replaces addmessagelist before
                                    // code 1 is sent, so the handler appends exactly this page.
                                    addmessagelist = gson.fromJson(data.getJSONArray("data").toString(), new TypeToken<List<MyMessage>>() {
                                    }.getType());
                                    handler.sendEmptyMessage(1);
                                }

                            } else {
                                lv_message.onRefreshComplete();
                                Toast.makeText(getActivity(), data.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("page", startPage + ""),
                new OkHttpClientManager.Param("size", pageSize + ""),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * Serves rows from messagesList by index, and getItemId is simply the position.
     */
    private class MessageListAdapter extends BaseAdapter {

        private int count = 0;

        @Override
        public int getCount() {
            return messagesList.size();
        }

        @Override
        public Object getItem(int position) {
            return messagesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused. Every view, including the unread dot, is set
            // on each call, so a reused row never keeps the previous message's state.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.message_list, null);
            }

            MyMessage bean = messagesList.get(position);
            TextView tv_message_from = (TextView) convertView.findViewById(R.id.tv_message_from);
            tv_message_from.setText(bean.getFrom().getName());
            TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            tv_content.setText(bean.getContent());
            // created_at must contain a space. The text before the first space goes to the date
            // view and the next piece to the time view, so "x y" shows "x" and "y". A value with
            // no space throws ArrayIndexOutOfBoundsException at data[1].
            String[] data = bean.getCreated_at().split(" ");
            TextView tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            tv_date.setText(data[0]);
            TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            tv_time.setText(data[1]);
            ImageView v_isread = (ImageView) convertView.findViewById(R.id.v_isread);
            // The dot marks an unread message and is hidden once getRead is true.
            if (bean.getRead()) {
                v_isread.setVisibility(View.GONE);
            } else {
                v_isread.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }
}
