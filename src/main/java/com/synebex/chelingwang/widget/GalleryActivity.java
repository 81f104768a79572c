/*
 * A full-screen pager over local photo paths that lets the user delete the photo shown. It works
 * on its own copy of the list, and each page decodes its photo at reduced size when created.
 * Deleting rebuilds the pages and the counter. Back, the return icon and deleting the last photo
 * all hand back the remaining paths.
 */
package com.synebex.chelingwang.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;

import java.util.ArrayList;

/**
 * Shows the chosen photos ("default_list") one by one, starting at "ID"; a photo can be removed.
 * Going back hands the remaining list back as "select_result" with RESULT_OK.
 */
public class GalleryActivity extends BaseActivity {
    /**
     * A copy of the intent's list; removals change only this copy until it is returned.
     */
    private ArrayList<String> photosPath;
    private ViewPager vp;
    private TextView tv_num;
    private PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        photosPath = new ArrayList<String>();
        if (getIntent().getStringArrayListExtra("default_list") != null) {
            photosPath.addAll(getIntent().getStringArrayListExtra("default_list"));
        }
        tv_num = (TextView) findViewById(R.id.tv_num);
        vp = (ViewPager) findViewById(R.id.vp);
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return photosPath.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(GalleryActivity.this);
                // Decoded sampled down, still at least 800×800 where the photo is that large, so
                // large camera photos do not fill memory.
                image.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(photosPath.get(position), 800, 800));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager rebuild all pages after notifyDataSetChanged, so a
                // deleted photo vanishes rather than staying cached.
                return POSITION_NONE;
            }
        };
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showNum();
            }
        });
        // The starting page comes from "ID", or the first page if it is missing.
        vp.setCurrentItem(getIntent().getIntExtra("ID", 0));
        // Called directly because selecting the page the pager is already on, such as 0, does not
        // fire onPageSelected.
        showNum();
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the photo on screen; for example, deleting page 2 of 3 leaves 2 photos
                // and the counter recomputed.
                if (photosPath.size() > 0) {
                    photosPath.remove(vp.getCurrentItem());
                    adapter.notifyDataSetChanged();
                    showNum();
                }
                // After the last photo is deleted, the screen closes and returns an empty list.
                if (photosPath.size() == 0) {
                    onBackPressed();
                }
            }
        });
    }

    private void showNum() {
        // The position is 1-based, so the second of five photos shows "2/5"; an empty list shows
        // nothing.
        tv_num.setText(photosPath.size() == 0 ? "" : (vp.getCurrentItem() + 1) + "/" + photosPath.size());
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Always RESULT_OK, even if nothing was deleted; the caller gets the full remaining list.
        data.putStringArrayListExtra("select_result", photosPath);
        setResult(RESULT_OK, data);
        finish();
    }
}
