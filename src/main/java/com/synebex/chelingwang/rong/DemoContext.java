package com.synebex.chelingwang.rong;

import android.content.Context;

/**
 * The chat part's process context, set once the chat connection is up.
 */
public class DemoContext {
    private static DemoContext mDemoContext;
    private Context mContext;

    private DemoContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void init(Context context) {
        mDemoContext = new DemoContext(context);
    }
}
