/*
 * Feeds a ViewPager from a caller-supplied list of fragments. getItem returns the fragment at that
 * index and getCount returns the list's size, so page order is list order. The list is held by
 * reference, not copied.
 */
package com.synebex.chelingwang.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 页面Adapter: 按顺序显示传入的Fragment
 */
public class BuyerFragmentPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;

    public BuyerFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
