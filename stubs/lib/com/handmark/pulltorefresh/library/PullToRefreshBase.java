// Stand-in for the PullToRefresh library's base view (com.handmark.pulltorefresh.library), which no
// registry serves: a vertical layout around the refreshable view. A tap on its header row or footer
// row, or a call to pullDownToRefresh()/pullUpToRefresh(), hands the pull to the listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum Mode { BOTH }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final String IDLE_HEADER = "下拉刷新";
    private static final String IDLE_FOOTER = "上拉加载更多";
    private static final String LOADING = "正在加载…";

    private final T refreshableView;
    protected final TextView header;
    protected final TextView footer;
    private OnRefreshListener2<T> listener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = row(context, IDLE_HEADER);
        footer = row(context, IDLE_FOOTER);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pullDownToRefresh();
            }
        });
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pullUpToRefresh();
            }
        });
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Builds the wrapped view; the header and footer rows already exist when this runs. */
    protected abstract T createRefreshableView(Context context);

    private static TextView row(Context context, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    /** BOTH, the only mode there is, hands on pulls from both ends, as this view always does. */
    public void setMode(Mode mode) {
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** What a pull from the top does: the listener reloads. */
    public void pullDownToRefresh() {
        header.setText(LOADING);
        if (listener != null) {
            listener.onPullDownToRefresh(this);
        }
    }

    /** What a pull from the bottom does: the listener loads the next page. */
    public void pullUpToRefresh() {
        footer.setText(LOADING);
        if (listener != null) {
            listener.onPullUpToRefresh(this);
        }
    }

    public void onRefreshComplete() {
        header.setText(IDLE_HEADER);
        footer.setText(IDLE_FOOTER);
    }
}
