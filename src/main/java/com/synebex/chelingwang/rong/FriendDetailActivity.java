/*
 * Reads the Friend from the intent and the first stored User from FinalDb in onCreate, then fills
 * the views in initView. Sending a message starts a private RongIM conversation. Deleting posts
 * the user's phone and token with the friend's id, and FriendDetailCallback receives this
 * activity. Message 1 means success and closes the screen. Message 2 shows toast, which must be
 * written before that message is sent.
 */
package com.synebex.chelingwang.rong;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.rong.bean.Friend;

import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import net.tsz.afinal.FinalDb;

/**
 * 好友详情: the friend handed in as extra "friend". 发消息 opens the chat with them; 删除好友
 * removes them (FriendDetailCallback answers), and the friend list reloads on return.
 */
public class FriendDetailActivity extends BaseActivity {
    private ImageView iv_return;
    private SimpleDraweeView user_head;
    private TextView tv_name;
    private TextView tv_company;
    private TextView tv_send;
    private TextView tv_delete;
    private SVProgressHUD loading;
    private Friend friend;
    /**
     * Left null when no user is stored.
     */
    private User user;
    /**
     * Holds the failure text for message 2.
     */
    String toast;

    /**
     * Created on the UI thread with the activity, so messages from the callback are handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loading.dismiss();
                    Toast.makeText(FriendDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    loading.dismiss();
                    Toast.makeText(FriendDetailActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_detail);
        loading = new SVProgressHUD(this);
        friend = (Friend) getIntent().getSerializableExtra("friend");
        // Only the first stored user is used.
        List<User> userList = FinalDb.create(this).findAll(User.class);
        if (userList.size() != 0) {
            user = userList.get(0);
        }
        initView();
    }

    private void initView() {
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        user_head = (SimpleDraweeView) findViewById(R.id.user_head);
        // The friend's icon value is appended to a fixed picture host to form the avatar address.
        user_head.setImageURI(Uri.parse("https://pictures.app.example/" + friend.getIcon()));
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText(friend.getName());
        tv_company = (TextView) findViewById(R.id.tv_company);
        tv_company.setText(friend.getCompany());
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a PRIVATE conversation keyed by the friend's id. The friend's name is
                // passed as the title that ConversationActivity shows.
                RongIM.getInstance().startConversation(FriendDetailActivity.this,
                        Conversation.ConversationType.PRIVATE, friend.getId(), friend.getName());
            }
        });
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFriend();
            }
        });
    }

    private void deleteFriend() {
        // The dialog stays up until message 1 or 2 dismisses it.
        loading.showWithStatus("请稍后");
        // Sends the signed-in user's phone and token along with the friend's id as target_id.
        Request request = new Request.Builder()
                .url("https://api.app.example/chat/friends/delete")
                .post(new FormEncodingBuilder()
                        .add("phone", user.getPhone_full())
                        .add("target_id", friend.getId())
                        .add("token", user.getToken())
                        .build())
                .build();
        OkHttpClientManager.enqueue(request, new FriendDetailCallback(this));
    }
}
