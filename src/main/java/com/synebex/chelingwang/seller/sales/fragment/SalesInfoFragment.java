/*
 * Hosts five seller order fragments, from SalesPayFragment through SalesFinishFragment, in a
 * ViewPager under a sliding tab strip. onCreate collects the child fragments and creates the
 * progress HUD; loadData then wires pager, adapter and tabs to the inflated view. The pager and
 * tab strip are static fields, so the static setCurrentItem and setShowNum can switch pages and
 * set tab badges, and both rely on initView having run.
 */
package com.synebex.chelingwang.seller.sales.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;

import java.util.ArrayList;

public class SalesInfoFragment extends BaseFragement {

    /*
    * 页面间跳转
    * */
    public static ViewPager vp_fragments;
    private static SlidingTabLayout tl_top;

    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Index-aligned with mFragments: MyPagerAdapter reads both with the same position, so the two
     * must keep the same length and order.
     */
    private String[] mTitles = {"待付款", "待发货", "待收货", "待评价", "历史"};
    private int item;

    private View rootView;

    private SalesPayFragment salesPayFragment;
    private SalesShipFragment salesShipFragment;
    private SalesReceiverFragment salesReceiverFragment;
    private SalesCommentFragment salesCommentFragment;
    private SalesFinishFragment salesFinishFragment;

    private ImageView iv_return;

    /**
     * 加载动画
     */
    public static SVProgressHUD loading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sales_info_fragment, container, false);
        return rootView;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each child comes from its class's getInstance.
        salesPayFragment = SalesPayFragment.getInstance();
        salesShipFragment = SalesShipFragment.getInstance();
        salesReceiverFragment = SalesReceiverFragment.getInstance();
        salesCommentFragment = SalesCommentFragment.getInstance();
        salesFinishFragment = SalesFinishFragment.getInstance();

        mFragments.add(salesPayFragment);
        mFragments.add(salesShipFragment);
        mFragments.add(salesReceiverFragment);
        mFragments.add(salesCommentFragment);
        mFragments.add(salesFinishFragment);
        loading = new SVProgressHUD(getContext());
    }

    private void initView(View rootView) {
        tl_top = (SlidingTabLayout) rootView.findViewById(R.id.tl_top);

        vp_fragments = (ViewPager) rootView.findViewById(R.id.vp);
        // getChildFragmentManager is used because the pages are nested inside this fragment.
        vp_fragments.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
        tl_top.setViewPager(vp_fragments, mTitles);
        // Tab selection moves the pager, and the page listener below moves the tab back, keeping
        // the two in step in both directions.
        tl_top.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                vp_fragments.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        //ViewPager监听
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
     * Switches page through the static pager, so it works only after initView has assigned
     * vp_fragments.
     */
    public static void setCurrentItem(int item) {
        vp_fragments.setCurrentItem(item);
    }


    @Override
    public void loadData() {
        initView(rootView);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Serves pages and titles by position from mFragments and mTitles.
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
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    /**
     * A zero count hides the badge on that tab; any other count shows it, so setShowNum(1, 3) puts
     * 3 on the second tab.
     */
    public static void setShowNum(int position, int num) {
        if (num != 0) {
            tl_top.showMsg(position, num);
        } else {
            tl_top.hideMsg(position);
        }

    }
}
