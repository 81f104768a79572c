/*
 * Hosts the seller home screen: a two-page ViewPager with a quote page and a sales page, switched
 * by two radio buttons. loadData builds the pages through initView, and the first page shown
 * depends on MainActivity.item.
 */
package com.synebex.chelingwang.seller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.adapter.BuyerFragmentPagerAdapter;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.seller.quote.fragement.QuoteInfoFragment;
import com.synebex.chelingwang.seller.sales.fragment.SalesInfoFragment;

import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

public class SellerIndexFragment extends BaseFragement {
    private View rootView;
    private ViewPager viewPager;
    private FragmentManager fragmentManager;
    /**
     * Page order: index 0 is the quote page and index 1 the sales page; the button handlers and
     * the initial page choice rely on these indices.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private RadioGroup rg_group;
    private RadioButton rb_inquiry, rb_pur;
    private int currentPageIndex = 0;
    private QuoteInfoFragment quoteInfoFragment;
    private SalesInfoFragment salesInfoFragment;
    private User user;
    private FinalDb db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getContext(), R.layout.fragment_seller_index, null);
        return rootView;
    }


    /**
     * Each call returns a fresh fragment.
     */
    public static SellerIndexFragment getInstance() {
        return new SellerIndexFragment();
    }

    private void initView(View view) {
        quoteInfoFragment = new QuoteInfoFragment();
        salesInfoFragment = new SalesInfoFragment();
        fragments.add(quoteInfoFragment);
        fragments.add(salesInfoFragment);
        // Uses the child fragment manager, since the pages live inside this fragment.
        fragmentManager = getChildFragmentManager();
        BuyerFragmentPagerAdapter buyerFragmentPagerAdapter = new BuyerFragmentPagerAdapter(fragmentManager, fragments);
        rg_group = (RadioGroup) view.findViewById(R.id.rg_group);
        viewPager = (ViewPager)view. findViewById(R.id.vp);
        viewPager.setAdapter(buyerFragmentPagerAdapter);
        // With a limit of 1 and only two pages, both pages stay created once the pager is set up.
        viewPager.setOffscreenPageLimit(1);
        // Example: item 4 opens the sales page, while 3 and every other value open the quote page.
        if (MainActivity.item==3){
            viewPager.setCurrentItem(0);
        }else if(MainActivity.item==4){
            viewPager.setCurrentItem(1);
        }else{
            viewPager.setCurrentItem(0);
        }
        rg_group = (RadioGroup) view.findViewById(R.id.rg_group);
        rb_inquiry = (RadioButton) view.findViewById(R.id.rb_inquiry);
        rb_pur = (RadioButton) view.findViewById(R.id.rb_pur);
        // The labels are set in code, over whatever text the layout gives.
        rb_inquiry.setText("报价单");
        rb_pur.setText("销售单");
        // Tapping a button moves the pager to the matching page index.
        rb_inquiry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        rb_pur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    public void loadData() {

        // Builds the pages and buttons using the rootView inflated in onCreateView.
        initView(rootView);

    }


}
