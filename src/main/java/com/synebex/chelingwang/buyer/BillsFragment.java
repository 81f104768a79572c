/*
 * Fragment hosting a two-page pager, with the inquiry sheets at index 0 and purchases at index 1,
 * switched by two radio buttons. onCreateView only inflates the layout and keeps it in rootView.
 * loadData then builds the pages, adapter and listeners on that view, so the pager exists only
 * after loadData has run. The starting page comes from the static MainActivity.item.
 */
package com.synebex.chelingwang.buyer;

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
import com.synebex.chelingwang.buyer.inquirysheet.InquirySheetFragment;
import com.synebex.chelingwang.buyer.purchase.PurchaseFragment;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.MainActivity;

import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

/**
 * A simple {@link Fragment} subclass.
 */
public class BillsFragment extends BaseFragement {
    private FragmentManager fragmentManager;
    private View rootView;
    private RadioGroup rg_group;
    private ViewPager viewPager;
    private RadioButton rb_inquiry, rb_pur;
    private InquirySheetFragment inquirysheetFragment;
    private PurchaseFragment purchaseFragment;
    /**
     * List order is page index order: 0 is the inquiry sheets and 1 is purchases.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private int currentPageIndex = 0;
    private FinalDb db;
    private User user;


    public static BillsFragment getInstance() {
        return new BillsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and kept in rootView so loadData can wire up this same view
        // later.
        rootView = View.inflate(getContext(), R.layout.fragment_seller_index, null);
        return rootView;
    }

    private void initView(View view) {
        inquirysheetFragment = new InquirySheetFragment();
        purchaseFragment = new PurchaseFragment();
        fragments.add(inquirysheetFragment);
        fragments.add(purchaseFragment);
        // The child fragment manager keeps the nested pages inside this fragment's lifecycle.
        fragmentManager = getChildFragmentManager();
        BuyerFragmentPagerAdapter adapter = new BuyerFragmentPagerAdapter(fragmentManager, fragments);
        rg_group = (RadioGroup) view.findViewById(R.id.rg_group);
        viewPager = (ViewPager) view.findViewById(R.id.vp);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side alive, so with only two pages both stay loaded.
        viewPager.setOffscreenPageLimit(1);//设置预加载的大小
        // Only item 2 opens the purchase page; 1 or any other value opens the inquiry page.
        if (MainActivity.item == 1) {
            viewPager.setCurrentItem(0);
        } else if (MainActivity.item == 2) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
        rb_inquiry = (RadioButton) view.findViewById(R.id.rb_inquiry);
        rb_pur = (RadioButton) view.findViewById(R.id.rb_pur);
        // Radio clicks drive the pager in one direction only; this fragment sets no page-change
        // listener, so swiping leaves the checked button as it was.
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
        // Works on the layout inflated in onCreateView; before that call rootView is still null.
        initView(rootView);
    }
}
