/*
 * Shows the seller's shop as two swipeable tabs, the business card and the business scope, built
 * from a ViewPager and a SlidingTabLayout. Listeners keep the tab strip and the pager selecting
 * the same index in both directions. The pager and the progress HUD are static, so other classes
 * can switch pages through setCurrentItem. They always refer to the most recently created
 * instance. A new intent delivered to a running instance is handed to the scope fragment. Any
 * activity result with result code 1 switches to the scope tab.
 */
package com.synebex.chelingwang.seller.activity;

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
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.seller.fragment.BusinessCardFragment;
import com.synebex.chelingwang.seller.fragment.BusinessScopeFragment;

import java.util.ArrayList;

public class MyShopActivity extends AppCompatActivity {
    private SlidingTabLayout tl_top;
    /**
     * Static and assigned only in initClass, so it is null until an instance has gone through
     * onCreate.
     */
    public static ViewPager vp_fragments;
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Order must match mFragments: index 0 is the business card and index 1 is the business scope.
     * getPageTitle indexes this array by page position.
     */
    private String[] mTitles = {
            "商铺名片", "经营范围"
    };
    private ImageView iv_return;
    private BusinessCardFragment businessCardFragment;
    private BusinessScopeFragment businessScopeFragment;
    /**
     * 加载进度条
     */
    public static SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_shop);
        // Added in the same order as mTitles, so position 0 maps to the card fragment and position
        // 1 to the scope fragment.
        businessCardFragment = BusinessCardFragment.getInstance();
        businessScopeFragment = BusinessScopeFragment.getInstance();
        mFragments.add(businessCardFragment);
        mFragments.add(businessScopeFragment);
        iv_return= (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button sets MainActivity's static model to 1 before closing; the
                // system back key is not overridden here.
                MainActivity.model=1;
                finish();
            }
        });
        // Reassigned on every onCreate, so the static reference follows the newest instance.
        loading=new SVProgressHUD(this);
        initClass();
    }

    private void initClass() {
        tl_top = (SlidingTabLayout) findViewById(R.id.tl_top);
        vp_fragments = (ViewPager) findViewById(R.id.vp);
        vp_fragments.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

        // Binds the tab strip to the pager and uses mTitles as labels; the two listeners below
        // keep both sides on the same index.
        tl_top.setViewPager(vp_fragments, mTitles);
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
        // Opens on the business card tab.
        vp_fragments.setCurrentItem(0);
    }
/**
 * Requires that an instance has already run initClass, because vp_fragments is null before that.
 */
public static void setCurrentItem(int i){
    vp_fragments.setCurrentItem(i);

}

    /**
     * Returns the prebuilt fragments from mFragments instead of creating new ones, so getCount and
     * the titles depend on that list's contents and order.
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the new one. The scope
        // fragment then reads its data from the same intent.
        setIntent(intent);
        businessScopeFragment.getMyData(intent);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode, so any launched activity that returns code 1
        // selects the scope tab. Any other result leaves the current tab as it is.
        switch (resultCode){
            case 1:
                setCurrentItem(1);
                break;
        }
    }
}
