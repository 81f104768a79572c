/*
 * Shows the buyer's orders as five swipeable status pages (awaiting payment, awaiting shipment,
 * awaiting receipt, awaiting review, history) under a sliding tab strip. onCreate builds the five
 * child fragments and the progress HUD. onCreateView inflates the layout, and loadData later wires
 * the pager and the tabs into it. The static pager and tab fields let other classes switch pages
 * or set tab badges, but only after initView has run. Until then those fields are null.
 */
package com.synebex.chelingwang.buyer.purchase;

import android.os.Bundle;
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
import com.synebex.chelingwang.buyer.purchase.fragment.CommentFragment;
import com.synebex.chelingwang.buyer.purchase.fragment.FinishFragment;
import com.synebex.chelingwang.buyer.purchase.fragment.PayFragment;
import com.synebex.chelingwang.buyer.purchase.fragment.ReceiverFragment;
import com.synebex.chelingwang.buyer.purchase.fragment.ShipFragment;

import java.util.ArrayList;

public class PurchaseFragment extends BaseFragement{
    private  View rootView;
    /**
     * Static, so it holds the pager from whichever instance last ran initView. PurchaseActivity
     * keeps its own separate field with the same name.
     */
    public static ViewPager vp_fragments;
    private static SlidingTabLayout tl_top;
    /**
     * Index-matched to mFragments. Title i labels the page at position i, so both must keep five
     * entries in the same order.
     */
    private String[] mTitles = {"待付款", "待发货", "待收货", "待评价", "历史"};
    private PayFragment payFragment;
    private ShipFragment shipFragment;
    private ReceiverFragment receiverFragment;
    private CommentFragment commentFragment;
    private FinishFragment finishFragment;
    /**
     * The add order in onCreate fixes each tab's position: 0 pay, 1 ship, 2 receive, 3 review, 4
     * history.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Public and static so other classes can reach the HUD. It is replaced each time onCreate
     * runs.
     */
    public static SVProgressHUD loading;
    private int item;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.purchase_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void loadData() {
        // Depends on onCreateView having already stored rootView, because initView looks up the
        // tab strip and the pager inside it.
        initView(rootView);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payFragment=PayFragment.getInstance();
        shipFragment=ShipFragment.getInstance();
        receiverFragment=ReceiverFragment.getInstance();
        commentFragment=CommentFragment.getInstance();
        finishFragment=FinishFragment.getInstance();
        // The order of these adds must match mTitles, since the adapter and the tab strip both
        // work by index.
        mFragments.add(payFragment);
        mFragments.add(shipFragment);
        mFragments.add(receiverFragment);
        mFragments.add(commentFragment);
        mFragments.add(finishFragment);
        // Built from getActivity(), so it is tied to the host activity.
        loading=new SVProgressHUD(getActivity());
    }

    private void initView(View view){
        tl_top=(SlidingTabLayout)view.findViewById(R.id.tl_top);
        vp_fragments=(ViewPager)view.findViewById(R.id.vp);
        // Uses the child fragment manager because the pages live inside this fragment rather than
        // directly in the activity.
        vp_fragments.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
        // Binds the tab strip to the pager and gives it one label per page from mTitles.
        tl_top.setViewPager(vp_fragments, mTitles);
        tl_top.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // A tab tap moves the pager. The page listener below moves the tab on a swipe, so
                // the two stay in sync either way.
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
        // The fragment always opens on the first page.
        vp_fragments.setCurrentItem(0);
    }

    /**
     * Static entry point that lets other classes switch pages. It needs initView to have set
     * vp_fragments first.
     */
    public static void setCurrentItem(int item){
        vp_fragments.setCurrentItem(item);
    }

    /**
     * Sets the badge on one tab. For example, setShowNum(1, 3) shows 3 on the awaiting-shipment
     * tab, and setShowNum(1, 0) hides that badge.
     */
    public static void setShowNum(int position,int num){
        if(num!=0){
            tl_top.showMsg(position,num);
        }else{
            tl_top.hideMsg(position);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Serves the prebuilt fragments from the outer list. getCount and getItem both read
     * mFragments, so the page count is its size.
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
}
