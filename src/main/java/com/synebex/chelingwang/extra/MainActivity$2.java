package com.synebex.chelingwang.extra;

import cn.jpush.android.api.TagAliasCallback;

import java.util.Set;

class MainActivity$2
  implements TagAliasCallback
{
  final MainActivity mainActivity;

  MainActivity$2(MainActivity mainActivity)
  {
    this.mainActivity = mainActivity;
  }

  /**
   * The tag and alias result is ignored.
   */
  public void gotResult(int i, String s, Set<String> set)
  {
  }
}
