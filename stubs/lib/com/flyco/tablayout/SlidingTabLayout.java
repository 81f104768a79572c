// Stand-in for FlycoTabLayout's SlidingTabLayout (com.flyco.tablayout), which no registry serves: a
// row of titled tabs bound to a ViewPager, each with a number badge.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SlidingTabLayout extends LinearLayout {
    private static final int SELECTED = Color.rgb(0x1E, 0x6F, 0xD9);
    private static final int UNSELECTED = Color.DKGRAY;

    private ViewPager viewPager;
    private TextView[] titles = new TextView[0];
    private TextView[] badges = new TextView[0];
    private int currentTab;
    private OnTabSelectListener listener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** One tab per title; tab taps move the pager and page changes move the selection. */
    public void setViewPager(ViewPager vp, String[] tabTitles) {
        // This stub does not check its input: a null adapter or an empty or mismatched title array
        // is accepted here, while FlycoTabLayout's setViewPager throws IllegalStateException in
        // each of those cases.
        viewPager = vp;
        removeAllViews();
        titles = new TextView[tabTitles.length];
        badges = new TextView[tabTitles.length];
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < tabTitles.length; i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
            titles[i] = new TextView(getContext());
            titles[i].setText(tabTitles[i]);
            tab.addView(titles[i]);
            badges[i] = new TextView(getContext());
            badges[i].setTextColor(Color.WHITE);
            badges[i].setBackgroundColor(Color.RED);
            badges[i].setTextSize(10);
            badges[i].setPadding((int) (4 * density), 0, (int) (4 * density), 0);
            badges[i].setVisibility(GONE);
            tab.addView(badges[i]);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean reselect = position == currentTab;
                    setCurrentTab(position);
                    if (listener != null) {
                        if (reselect) {
                            listener.onTabReselect(position);
                        } else {
                            listener.onTabSelect(position);
                        }
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentTab(position);
            }
        });
        setCurrentTab(vp.getCurrentItem());
    }

    public void setCurrentTab(int position) {
        currentTab = position;
        for (int i = 0; i < titles.length; i++) {
            titles[i].setTextColor(i == position ? SELECTED : UNSELECTED);
            titles[i].setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (viewPager != null && viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void showMsg(int position, int num) {
        // The stub always shows the plain number, so 0 shows "0" and 150 shows "150";
        // FlycoTabLayout shows a bare dot when the number is 0 or less, and "99+" above 99.
        badges[position].setText(String.valueOf(num));
        badges[position].setVisibility(VISIBLE);
    }

    public void hideMsg(int position) {
        badges[position].setVisibility(GONE);
    }
}
