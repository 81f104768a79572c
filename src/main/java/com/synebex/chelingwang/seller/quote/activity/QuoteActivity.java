/*
 * Hosts four quote-list fragments in a ViewPager under a sliding tab bar, and mTitles supplies the
 * tab titles in the same order. Tapping a tab moves the pager, and swiping the pager moves the
 * selected tab. The tab bar, pager and progress HUD are kept in static fields so that other
 * classes can switch pages with setCurrentItem or set tab badges with setShowNum without holding
 * the activity. Those static methods work only after onCreate has assigned the fields.
 */
package com.synebex.chelingwang.seller.quote.activity;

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
import com.synebex.chelingwang.seller.quote.fragement.QuoteListBiddenFragment;
import com.synebex.chelingwang.seller.quote.fragement.QuoteListFragment;
import com.synebex.chelingwang.seller.quote.fragement.QuoteListHasFragment;
import com.synebex.chelingwang.seller.quote.fragement.QuoteListHistoryFragment;

import java.util.ArrayList;

public class QuoteActivity extends AppCompatActivity {
    private ImageView iv_return;//返回键
    /**
     * Index i here and index i in mTitles describe the same tab, so the fragment list and the
     * title array must stay the same length and order.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private String[] mTitles = {"待报价", "已报价", "已中标", "历史"};
    private QuoteListFragment quoteListFragment;
    private QuoteListHasFragment quoteListHasFragment;
    private QuoteListBiddenFragment quoteListBiddenFragment;
    private QuoteListHistoryFragment quoteListHistoryFragment;
    /**
     * The static fields are reassigned each time an instance runs onCreate, so the static methods
     * act on the views of the most recently created instance.
     */
    private static SlidingTabLayout tl_top;
    public static ViewPager vp_fragments;
    public static SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote);
        // Each tab fragment is obtained through its getInstance method and added to mFragments in
        // tab order.
        quoteListFragment = QuoteListFragment.getInstance();
        quoteListHasFragment = QuoteListHasFragment.getInstance();
        quoteListBiddenFragment = QuoteListBiddenFragment.getInstance();
        quoteListHistoryFragment = QuoteListHistoryFragment.getInstance();
        mFragments.add(quoteListFragment);
        mFragments.add(quoteListHasFragment);
        mFragments.add(quoteListBiddenFragment);
        mFragments.add(quoteListHistoryFragment);
        // Public and static so that code outside this activity can show or dismiss this HUD.
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initClass();
    }

    private void initClass() {
        tl_top = (SlidingTabLayout) findViewById(R.id.tl_top);

        vp_fragments = (ViewPager) findViewById(R.id.vp);
        // setViewPager receives mTitles directly, so the tab labels come from that array rather
        // than from getPageTitle.
        vp_fragments.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        tl_top.setViewPager(vp_fragments, mTitles);
        tl_top.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Keeps the pager in step with a tapped tab; reselecting a tab does nothing.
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
                // Keeps the tab bar in step when the user swipes between pages.
                tl_top.setCurrentTab(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opens on the first tab.
        vp_fragments.setCurrentItem(0);
    }
    /**
     * Static, so it depends on vp_fragments having been set in initClass; num is a page index from
     * 0 to 3.
     */
    public static void setCurrentItem(int num){
        vp_fragments.setCurrentItem(num);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result to the superclass, which can deliver it to the fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the fragments created in onCreate rather than building new ones.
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
     * A nonzero num shows that number as a badge on the tab at index tabNum, and zero hides the
     * badge; for example setShowNum(1, 3) shows 3 on the second tab.
     */
    public static void setShowNum(int tabNum,int num){
        if(num!=0){
            tl_top.showMsg(tabNum,num);
        }else{
            tl_top.hideMsg(tabNum);
        }

    }
}
