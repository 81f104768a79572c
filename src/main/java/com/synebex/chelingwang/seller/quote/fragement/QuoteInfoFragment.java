/*
 * Shows four quote lists in a ViewPager under a SlidingTabLayout, titled by mTitles in the same
 * order as mFragments. onCreate builds the four list fragments and the HUD, and loadData wires the
 * tabs and pager so that picking a tab moves the pager and turning a page moves the tab. The tab
 * layout and pager are static so that other classes can switch pages and set tab badges through
 * the static methods, which work only after loadData has run.
 */
package com.synebex.chelingwang.seller.quote.fragement;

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

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;

import java.util.ArrayList;

public class QuoteInfoFragment extends BaseFragement {

    private static SlidingTabLayout tl_top;
    public static ViewPager vp_fragments;
    private View rootView;
    public  static SVProgressHUD loading;

    private QuoteListFragment quoteListFragment;
    private QuoteListHasFragment quoteListHasFragment;
    private QuoteListBiddenFragment quoteListBiddenFragment;
    private QuoteListHistoryFragment quoteListHistoryFragment;
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Read by position alongside mFragments in MyPagerAdapter, so both must keep the same length
     * and order.
     */
    private String[] mTitles = {"未报价", "已报价", "已中标", "历史"};

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.quote_info_fragment,container,false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quoteListFragment = QuoteListFragment.getInstance();
        quoteListHasFragment = QuoteListHasFragment.getInstance();
        quoteListBiddenFragment = QuoteListBiddenFragment.getInstance();
        quoteListHistoryFragment = QuoteListHistoryFragment.getInstance();

        // The add order below fixes each list's tab index, from 0 to 3, matching mTitles.
        mFragments.add(quoteListFragment);
        mFragments.add(quoteListHasFragment);
        mFragments.add(quoteListBiddenFragment);
        mFragments.add(quoteListHistoryFragment);

        // The HUD is kept in a public static field, so it is shared by any code that reads
        // QuoteInfoFragment.loading.
        loading = new SVProgressHUD(getContext());

    }
    private void initView(View rootView) {
        tl_top = (SlidingTabLayout) rootView.findViewById(R.id.tl_top);
        vp_fragments = (ViewPager) rootView.findViewById(R.id.vp);

        // FragmentPagerAdapter calls getItem only for a page not yet held by the child fragment
        // manager, so each list fragment is attached once and then reused.
        vp_fragments.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
        tl_top.setViewPager(vp_fragments, mTitles);
        // This listener and the page-change listener below keep the tab and the pager in step in
        // both directions.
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
                tl_top.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        vp_fragments.setCurrentItem(0);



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
            return mFragments.get(position);
        }
    }

    /**
     * vp_fragments is null until initView runs, so callers must wait for loadData.
     */
    public static void setCurrentItem(int item) {
        vp_fragments.setCurrentItem(item);
    }
    @Override
    public void loadData() {
        initView(rootView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Badges a tab with a count, or removes the badge for zero; for example setShowNum(1, 3) shows
     * 3 on the second tab and setShowNum(1, 0) clears it.
     */
    public static void setShowNum(int position, int num) {
        if (num != 0) {
            tl_top.showMsg(position, num);
        } else {
            tl_top.hideMsg(position);
        }
    }
}
