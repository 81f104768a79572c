/*
 * Shows five order-status pages in a swipeable pager under a sliding tab bar. The tab bar and
 * pager drive each other so that they always show the same index. The page opened first comes from
 * the "item" extra. The HUD, tab bar and pager are held in static fields, so other classes can
 * switch pages or set tab badges through the static methods without holding an instance. Those
 * fields point at the views of the most recently created instance.
 */
package com.synebex.chelingwang.seller.sales.activity;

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
import com.synebex.chelingwang.seller.sales.fragment.SalesCommentFragment;
import com.synebex.chelingwang.seller.sales.fragment.SalesFinishFragment;
import com.synebex.chelingwang.seller.sales.fragment.SalesPayFragment;
import com.synebex.chelingwang.seller.sales.fragment.SalesReceiverFragment;
import com.synebex.chelingwang.seller.sales.fragment.SalesShipFragment;

import java.util.ArrayList;

public class SalesListActivity extends AppCompatActivity {

    private ImageView iv_return;
    private SalesPayFragment salesPayFragment;
    private SalesShipFragment salesShipFragment;
    private SalesReceiverFragment salesReceiverFragment;
    private SalesCommentFragment salesCommentFragment;
    private SalesFinishFragment salesFinishFragment;
    private int item;
    /**
     * Static and reassigned on every onCreate, so it always belongs to the latest instance.
     */
    public static SVProgressHUD loading;
    /**
     * Static so that setShowNum can reach the badges. It is assigned only in initClass.
     */
    private static SlidingTabLayout tl_top;
    /**
     * Static so that setCurrentItem can switch pages. It is assigned only in initClass.
     */
    public static ViewPager vp_fragments;
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Title i labels page i, so this order must match the order in which mFragments is filled.
     */
    private String[] mTitles = {"待付款", "待发货", "待收货", "待评价", "历史"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_list);
        // Defaults to 0, the first page, when the extra is absent.
        item = getIntent().getIntExtra("item", 0);
        salesPayFragment = SalesPayFragment.getInstance();
        salesShipFragment = SalesShipFragment.getInstance();
        salesReceiverFragment = SalesReceiverFragment.getInstance();
        salesCommentFragment = SalesCommentFragment.getInstance();
        salesFinishFragment = SalesFinishFragment.getInstance();
        // The order in which fragments are added fixes each page's index, which mTitles and the
        // "item" extra both rely on.
        mFragments.add(salesPayFragment);
        mFragments.add(salesShipFragment);
        mFragments.add(salesReceiverFragment);
        mFragments.add(salesCommentFragment);
        mFragments.add(salesFinishFragment);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loading = new SVProgressHUD(this);
        initClass();
    }

    private void initClass() {
        tl_top = (SlidingTabLayout) findViewById(R.id.tl_top);
        vp_fragments = (ViewPager) findViewById(R.id.vp);
        // The pager needs its adapter before setViewPager, which builds one tab per title for this
        // pager.
        vp_fragments.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        //设置tablayout
        tl_top.setViewPager(vp_fragments, mTitles);
        // Tab to pager. The listener below handles the reverse direction, keeping both in step.
        tl_top.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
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
                // Swiping the pager moves the tab indicator to match.
                tl_top.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // ViewPager clamps the index to the page range, so an item of 7 opens page 4.
        vp_fragments.setCurrentItem(item);
    }

    /**
     * Needs initClass to have run, since vp_fragments is assigned only there.
     */
    public static void setCurrentItem(int item) {
        vp_fragments.setCurrentItem(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows num as a badge on tab position, or hides the badge when num is 0. For example,
     * setShowNum(1, 3) puts 3 on the second tab. It has the same initClass precondition as above.
     */
    public static void setShowNum(int position, int num) {
        if (num != 0) {
            tl_top.showMsg(position, num);
        } else {
            tl_top.hideMsg(position);
        }
    }

    /**
     * Hands back the same five fragment instances held in mFragments, by index.
     */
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
            // mTitles and mFragments both hold five entries, so every position the pager asks for
            // has a title.
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }
}
