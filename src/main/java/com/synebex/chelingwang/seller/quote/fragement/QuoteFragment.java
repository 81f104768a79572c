/*
 * Hosts a two-page ViewPager for the seller quote screen: page 0 is a QuoteGridViewFragment and
 * page 1 an OpportunityFragment, both held by the child fragment manager through
 * BuyerFragmentPagerAdapter. onCreateView only inflates the layout, and the pager and the two
 * switch buttons are wired later in loadData, which therefore needs rootView to exist first. Each
 * button both moves the pager and shows or hides MainActivity's shared rl_bar.
 */
package com.synebex.chelingwang.seller.quote.fragement;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.adapter.BuyerFragmentPagerAdapter;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.seller.opportunity.OpportunityFragment;

import java.util.ArrayList;

public class QuoteFragment extends BaseFragement{



    private View rootView;

    /**
     * Page order is fixed by the adds in initView: index 0 is the quote grid, index 1 the
     * opportunity list, and the click listeners below rely on these indices.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private FragmentManager fragmentManager;
    private BuyerFragmentPagerAdapter adapter;

    private View rb_opport;
    private View rb_quote;
    private OpportunityFragment opportunityFragment;
    private QuoteGridViewFragment quoteGridViewFragment ;

    private View rg_quote_btn;
    public  static SVProgressHUD loading;

    private ViewPager viewPager;


    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quote,container,false);
        return rootView;
    }

    private void initView(View rootView) {

        quoteGridViewFragment = new QuoteGridViewFragment();
        opportunityFragment = new OpportunityFragment();

        fragments.add(quoteGridViewFragment);
        fragments.add(opportunityFragment);

        fragmentManager = getChildFragmentManager();
        adapter = new BuyerFragmentPagerAdapter(fragmentManager, fragments);
         viewPager = (ViewPager)rootView.findViewById(R.id.vp);
        viewPager.setAdapter(adapter);
        // With only two pages, a limit of one keeps both fragments alive, so switching between
        // them does not rebuild either page.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);

        rg_quote_btn = rootView.findViewById(R.id.rg_quote_btn);
        rb_opport = rootView.findViewById(R.id.rb_opport);
        rb_opport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 1 is the opportunity list, for which MainActivity's bar is hidden; the
                // rb_quote listener shows it again when returning to page 0.
                viewPager.setCurrentItem(1);
                MainActivity.rl_bar.setVisibility(View.GONE);
            }
        });
        rb_quote = rootView.findViewById(R.id.rb_quote);
        rb_quote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
                MainActivity.rl_bar.setVisibility(View.VISIBLE);
            }
        });

    }
    @Override
    public void loadData() {
        initView(rootView);
    }


}
