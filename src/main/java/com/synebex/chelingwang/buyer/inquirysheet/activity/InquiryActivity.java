/*
 * Activity form of the same three-tab inquiry list, with in-progress, locked and history pages
 * under a sliding tab strip and a back icon that finishes the activity. onCreate sets the layout,
 * creates the page fragments and the HUD, and then initClass binds the pager, adapter and tabs.
 * The tab strip, pager and HUD are static, so other code can switch pages or set badges through
 * the static methods. These fields are separate from those in InquirySheetFragment and refer to
 * the last activity created.
 */
package com.synebex.chelingwang.buyer.inquirysheet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.buyer.inquirysheet.fragment.HistoryFragment;
import com.synebex.chelingwang.buyer.inquirysheet.fragment.InquiryFragment;
import com.synebex.chelingwang.buyer.inquirysheet.fragment.LockFragment;

import java.util.ArrayList;

public class InquiryActivity extends AppCompatActivity {
    /**
     * Order matches mTitles: index 0 is in progress, 1 is locked and 2 is history.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private InquiryFragment inquiryFragment;
    private LockFragment lockFragment;
    private HistoryFragment historyFragment;
    private String[] mTitles = {"询价中", "已锁定", "历史"};
    private static SlidingTabLayout tl_top;
    public static ViewPager vp_fragments;
    public static SVProgressHUD loading;
    private ImageView iv_return;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry);
        inquiryFragment = InquiryFragment.getInstance();
        lockFragment = LockFragment.getInstance();
        historyFragment = HistoryFragment.getInstance();
        mFragments.add(inquiryFragment);
        mFragments.add(lockFragment);
        mFragments.add(historyFragment);
        // Static HUD the pages can reach; each new activity replaces it.
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must run after setContentView, because it looks up tl_top and vp in that layout.
        initClass();
    }

    private void initClass() {
        tl_top = (SlidingTabLayout) findViewById(R.id.tl_top);
        vp_fragments = (ViewPager) findViewById(R.id.vp);
        // A FragmentPagerAdapter over the activity's fragment manager keeps the page fragments it
        // has created and reuses them as the user swipes.
        vp_fragments.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        tl_top.setViewPager(vp_fragments, mTitles);
        tl_top.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // A tab tap moves the pager, and onPageSelected below moves the tab on swipes, so
                // the two stay in step.
                vp_fragments.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        vp_fragments.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tl_top.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        vp_fragments.setCurrentItem(0);
    }

    /**
     * Works only once an activity has run initClass; before that vp_fragments is null.
     */
    public static void setCurrentItem(int item) {
        vp_fragments.setCurrentItem(item);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * A non-zero num shows that count as a badge on the tab at position, and zero hides it. For
     * example, setShowNum(0, 5) shows 5 on the in-progress tab.
     */
    public static void setShowNum(int position, int num) {
        if (num != 0) {
            tl_top.showMsg(position, num);
        } else {
            tl_top.hideMsg(position);
        }
    }


    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Hands back the instances built in onCreate, so each page keeps a single fragment
            // object.
            return mFragments.get(position);
        }
    }
}
