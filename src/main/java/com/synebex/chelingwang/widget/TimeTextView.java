/*
 * A TextView that is its own Runnable. Each run shows the remaining days, hours, minutes and
 * seconds, counts one second down with borrow and posts itself again a second later. It stops with
 * "已结束" at all zeros, and isRun reports whether ticking is still going.
 */
package com.synebex.chelingwang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A countdown: setTimes({day, hour, minute, second}), then run() shows the time left and ticks it
 * down once a second until "已结束".
 */
public class TimeTextView extends TextView implements Runnable {
    private long day, hour, minute, second;
    private boolean run;

    public TimeTextView(Context context) {
        super(context);
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimes(long[] times) {
        day = times[0];
        hour = times[1];
        minute = times[2];
        second = times[3];
    }

    public boolean isRun() {
        return run;
    }

    @Override
    public void run() {
        // Dropping any pending post first keeps a second run() call from starting a second tick
        // chain.
        removeCallbacks(this);
        if (day == 0 && hour == 0 && minute == 0 && second == 0) {
            run = false;
            setText("已结束");
            return;
        }
        run = true;
        setText("剩余" + day + "天" + hour + "小时" + minute + "分" + second + "秒");
        // Borrow chain: 1 day 0:00:00 becomes 0 days 23:59:59.
        if (--second < 0) {
            second = 59;
            if (--minute < 0) {
                minute = 59;
                if (--hour < 0) {
                    hour = 23;
                    day--;
                }
            }
        }
        postDelayed(this, 1000);
    }
}
