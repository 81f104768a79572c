/*
 * Shows the string list from the "image_urls" extra as a full-screen pager of SimpleDraweeView
 * pages, each loading its URL, and opens at the page given by "image_index". The adapter builds a
 * page's view when the pager asks for it and removes it when the page leaves the pager's kept
 * range. The page listener and the start-up code both write the "n/total" indicator, and tapping
 * any picture finishes the activity.
 */
package com.synebex.chelingwang.widget;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;

import java.util.ArrayList;

/**
 * 查看大图：the pictures of "image_urls" full screen, one a page, opened at "image_index".
 */
public class ImagePagerActivity extends BaseActivity {
    private ViewPager pager;
    private TextView indicator;
    private ArrayList<String> urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        urls = getIntent().getStringArrayListExtra("image_urls");
        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (TextView) findViewById(R.id.indicator);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count follows the list read from the intent, and each page reads its
                // URL from that same list.
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem hands back the view itself as the page object, so identity is
                // the match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                SimpleDraweeView image = new SimpleDraweeView(ImagePagerActivity.this);
                image.setImageURI(Uri.parse(urls.get(position)));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes exactly the view instantiateItem added, so the container holds only the
                // pages the pager keeps.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // One-based for display: position 0 of 5 shows "1/5".
                indicator.setText((position + 1) + "/" + urls.size());
            }
        });
        int index = getIntent().getIntExtra("image_index", 0);
        pager.setCurrentItem(index);
        // Sets the indicator directly as well, so it shows the starting page without depending on
        // a page-change callback.
        indicator.setText((index + 1) + "/" + urls.size());
    }
}
