/*
 * Adds a title bar over the conversation list fragment declared in the layout. Back closes the
 * screen, tv_friend opens the friend list, and tv_add opens the friend search.
 */
package com.synebex.chelingwang.rong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.synebex.chelingwang.R;

/**
 * 会话列表: opened by RongIM.startConversationList through rong://&lt;package&gt;/conversationlist
 * (the manifest declares it); the list is RongIM's fragment. Its title bar leads to the friends.
 */
public class ConversationListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen opened the list.
                finish();
            }
        });
        findViewById(R.id.tv_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConversationListActivity.this, FriendListActivity.class));
            }
        });
        // The add button leads to the search screen rather than straight to the friend list.
        findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConversationListActivity.this, FriendSearchActivity.class));
            }
        });
    }
}
