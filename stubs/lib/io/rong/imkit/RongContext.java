// Stand-in for the RongCloud IMKit process context: made by RongIM.init, holds the input panel.
package io.rong.imkit;

import android.content.Context;

import io.rong.imkit.widget.provider.InputProvider;

public class RongContext {

    private static RongContext instance;

    private final Context context;
    InputProvider primaryInputProvider;

    private RongContext(Context context) {
        this.context = context;
    }

    static void init(Context context) {
        if (instance == null) {
            instance = new RongContext(context.getApplicationContext());
        }
    }

    /** Null until RongIM.init has run. */
    public static RongContext getInstance() {
        return instance;
    }

    public InputProvider getPrimaryInputProvider() {
        return primaryInputProvider;
    }
}
