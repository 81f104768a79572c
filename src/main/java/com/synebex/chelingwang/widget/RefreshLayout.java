/*
 * A SwipeRefreshLayout with only the inflation constructor, so it can be declared in layout XML
 * and behaves as its parent.
 */
package com.synebex.chelingwang.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A pull-down refresh layout.
 */
public class RefreshLayout extends SwipeRefreshLayout {
    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
