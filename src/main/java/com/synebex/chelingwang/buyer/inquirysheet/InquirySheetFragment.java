/*
 * Fragment showing three inquiry-sheet lists (in progress, locked and history) as pages under a
 * sliding tab strip. onCreate makes the three child fragments and a progress HUD, onCreateView
 * inflates the layout, and loadData binds the pager, adapter and tabs to it. The tab strip, pager
 * and HUD are held in static fields, so other classes can switch pages or set tab badges through
 * the static methods without a reference to this fragment. Those fields point at whichever
 * instance last ran onCreate or loadData.
 */
package com.synebex.chelingwang.buyer.inquirysheet;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.buyer.inquirysheet.fragment.HistoryFragment;
import com.synebex.chelingwang.buyer.inquirysheet.fragment.InquiryFragment;
import com.synebex.chelingwang.buyer.inquirysheet.fragment.LockFragment;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class InquirySheetFragment extends BaseFragement {
    /**
     * Page list whose order must match mTitles, because index i is titled mTitles[i].
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private MyPagerAdapter myPagerAdapter;
    private InquiryFragment inquiryFragment;
    private LockFragment lockFragment;
    private HistoryFragment historyFragment;
    private View rootView;
    private static int intPosition;
    private String[] mTitles = {"询价中", "已锁定", "历史"};
    private static SlidingTabLayout tl_top;
    public static ViewPager vp_fragments;
    public static SVProgressHUD loading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.inquirysheet_fragment, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inquiryFragment = InquiryFragment.getInstance();
        lockFragment = LockFragment.getInstance();
        historyFragment = HistoryFragment.getInstance();
        mFragments.add(inquiryFragment);
        mFragments.add(lockFragment);
        mFragments.add(historyFragment);
        // Static HUD reachable by the child pages; each new instance replaces it.
        loading = new SVProgressHUD(getActivity());
    }

    private void initView(View view) {
        tl_top = (SlidingTabLayout) view.findViewById(R.id.tl_top);
        vp_fragments = (ViewPager) view.findViewById(R.id.vp);
        // The child fragment manager keeps the three pages nested in this fragment.
        myPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        vp_fragments.setAdapter(myPagerAdapter);
        tl_top.setViewPager(vp_fragments, mTitles);
        // Tabs and pager are kept in step both ways: a tab tap moves the pager here, and a swipe
        // moves the tab in onPageSelected below.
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

    /**
     * Static entry point for switching pages; vp_fragments stays null until some instance has run
     * loadData.
     */
    public static void setCurrentItem(int item) {
        vp_fragments.setCurrentItem(item);
    }

    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged treat every page as gone, so the pager
            // drops and rebuilds all pages instead of keeping the old ones.
            return PagerAdapter.POSITION_NONE;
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
            // Returns the instances made in onCreate rather than creating new ones.
            return mFragments.get(position);
        }
    }


    /**
     * Badge control: a non-zero num shows that count on the tab at position, and zero hides the
     * badge. For example, setShowNum(1, 3) puts 3 on the locked tab, and setShowNum(1, 0) clears
     * it.
     */
    public static void setShowNum(int position, int num) {
        if (num != 0) {
            tl_top.showMsg(position, num);
        } else {
            tl_top.hideMsg(position);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void loadData() {
        // Views are bound only here, on the layout from onCreateView.
        initView(rootView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
