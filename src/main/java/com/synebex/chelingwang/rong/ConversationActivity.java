/*
 * Takes the conversation Uri from the intent's data, shows its "title" query parameter in the
 * title bar, and hands the Uri to the ConversationFragment declared in the layout. The fragment
 * then loads the messages for that target.
 */
package com.synebex.chelingwang.rong;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.synebex.chelingwang.R;

import io.rong.imkit.fragment.ConversationFragment;

/**
 * 会话界面: opened by RongIM.startConversation through rong://&lt;package&gt;/conversation/&lt;type&gt;
 * ?targetId=…&amp;title=… (the manifest declares it); the message list is RongIM's fragment.
 */
public class ConversationActivity extends FragmentActivity {
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        Uri uri = getIntent().getData();
        findViewById(R.id.iv_return).setOnClickListener(new BackClickListener(this));
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(uri.getQueryParameter("title"));
        // The fragment comes from the layout, so it exists only after setContentView. setUri has
        // to run after that call.
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);
        fragment.setUri(uri);
    }
}
