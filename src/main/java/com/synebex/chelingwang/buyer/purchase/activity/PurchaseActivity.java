/*
 * Shows the buyer's orders as five status pages in a ViewPager with a sliding tab strip, in a
 * standalone activity. It opens on the page index given by the "item" intent extra. onCreate
 * builds the page fragments, the HUD and the back button, then initClass wires the pager and the
 * tabs. The static pager and tab fields let other classes change pages or badges while this
 * activity is set up. They are separate from the fields of the same names in PurchaseFragment.
 */
package com.synebex.chelingwang.buyer.purchase.activity;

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
import com.synebex.chelingwang.buyer.purchase.fragment.CommentFragment;
import com.synebex.chelingwang.buyer.purchase.fragment.FinishFragment;
import com.synebex.chelingwang.buyer.purchase.fragment.PayFragment;
import com.synebex.chelingwang.buyer.purchase.fragment.ReceiverFragment;
import com.synebex.chelingwang.buyer.purchase.fragment.ShipFragment;

import java.util.ArrayList;

public class PurchaseActivity extends AppCompatActivity {
    /**
     * Static, so it holds the pager of the most recently created instance of this activity.
     */
    public static ViewPager vp_fragments;
    private static SlidingTabLayout tl_top;
    private ImageView iv_return;
    /**
     * Index-matched to mFragments: title i labels the page at position i.
     */
    private String[] mTitles = {"待付款", "待发货", "待收货", "待评价", "历史"};
    private PayFragment payFragment;
    private ShipFragment shipFragment;
    private ReceiverFragment receiverFragment;
    private CommentFragment commentFragment;
    private FinishFragment finishFragment;
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Public and static so other classes can reach the HUD. It is replaced on each onCreate.
     */
    public static SVProgressHUD loading;
    private int item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // Starting page index, 0 when the extra is absent. PayActivity passes 1 after a balance
        // payment so the list opens on the awaiting-shipment page.
        item = getIntent().getIntExtra("item", 0);
        payFragment = PayFragment.getInstance();
        shipFragment = ShipFragment.getInstance();
        receiverFragment = ReceiverFragment.getInstance();
        commentFragment = CommentFragment.getInstance();
        finishFragment = FinishFragment.getInstance();
        // The add order fixes each page's position and must stay aligned with mTitles.
        mFragments.add(payFragment);
        mFragments.add(shipFragment);
        mFragments.add(receiverFragment);
        mFragments.add(commentFragment);
        mFragments.add(finishFragment);
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initClass();
    }

    private void initClass() {
        tl_top = (SlidingTabLayout) findViewById(R.id.tl_top);
        vp_fragments = (ViewPager) findViewById(R.id.vp);
        // Uses the activity's support fragment manager, because the pages sit directly in this
        // activity.
        vp_fragments.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        tl_top.setViewPager(vp_fragments, mTitles);
        tl_top.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // A tab tap moves the pager. The page listener below moves the tab on a swipe.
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
        // Runs after the adapter is set, so the requested page exists. For example, item 1 shows
        // the second page, and ViewPager clamps out-of-range values to 0 to 4.
        vp_fragments.setCurrentItem(item);
    }

    /**
     * Static page switch for other classes. It needs initClass to have set vp_fragments first.
     */
    public static void setCurrentItem(int item) {
        vp_fragments.setCurrentItem(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only calls super, which passes results on to any fragment that started the request.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A non-zero num shows that count as a badge on tab position. Zero hides the badge. For
     * example, setShowNum(0, 2) shows 2 on the awaiting-payment tab.
     */
    public static void setShowNum(int position, int num) {
        if (num != 0) {
            tl_top.showMsg(position, num);
        } else {
            tl_top.hideMsg(position);
        }
    }

    /**
     * Serves the prebuilt fragments by index. The page count is the size of mFragments.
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
