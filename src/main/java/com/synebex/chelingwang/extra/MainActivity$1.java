package com.synebex.chelingwang.extra;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

class MainActivity$1
  implements Runnable
{
  final MainActivity mainActivity;

  MainActivity$1(MainActivity mainActivity)
  {
    this.mainActivity = mainActivity;
  }

  public void run()
  {
    // Unread-count changes are reported for private conversations only.
    RongIM.getInstance().setOnReceiveUnreadCountChangedListener(MainActivity.myReceiveUnreadCountChangedListener, new Conversation.ConversationType[] { Conversation.ConversationType.PRIVATE });
  }
}
