package com.synebex.chelingwang.comm;

import android.app.Activity;

/** The status bar tint helper, from the systembartint library. */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

    public SystemBarTintManager(Activity activity) {
        super(activity);
    }
}
