/*
 * Finishes the ConversationActivity passed to its constructor, closing that screen when the back
 * button is tapped.
 */
package com.synebex.chelingwang.rong;

import android.view.View;

/**
 * 返回按钮
 */
class BackClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    BackClickListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
