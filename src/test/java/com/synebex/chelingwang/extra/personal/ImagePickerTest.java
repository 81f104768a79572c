package com.synebex.chelingwang.extra.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.GridView;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.extra.personalsetting.MultiImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /** The picker as the delivery, quote and inquiry screens start it, over three pictures on the device. */
    static MultiImageSelectorActivity open(int max, String... chosen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiImageSelectorActivity.class)
                .putExtra("show_camera", true).putExtra("max_select_count", max).putExtra("select_count_mode", 1)
                .putExtra("default_list", new ArrayList<>(Arrays.asList(chosen)));
        ActivityController<MultiImageSelectorActivity> c = Robolectric.buildActivity(MultiImageSelectorActivity.class, intent);
        final String[] pictures = {"/sdcard/DCIM/3.jpg", "/sdcard/DCIM/2.jpg", "/sdcard/DCIM/1.jpg"};
        shadowOf(c.get().getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            int row = -1;

            @Override
            public boolean moveToNext() {
                return ++row < pictures.length;
            }

            @Override
            public String getString(int column) {
                return pictures[row];
            }

            @Override
            public void close() {
            }
        });
        android.database.Cursor dbg = c.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        System.out.println("DBG cursor " + dbg + " " + (dbg == null ? "" : dbg.moveToNext()));
        return c.setup().get();
    }

    @Test
    public void pickUpToTheLimitAndConfirm() {
        MultiImageSelectorActivity m = open(2, "/sdcard/old.jpg");
        GridView grid = (GridView) m.findViewById(R.id.grid);
        assertEquals(4, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(2);
        shadowOf(grid).performItemClick(3);
        assertEquals("已经达到最高选择数量", ShadowToast.getTextOfLatestToast());
        m.findViewById(R.id.commit).performClick();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertEquals(Arrays.asList("/sdcard/old.jpg", "/sdcard/DCIM/2.jpg"),
                shadowOf(m).getResultIntent().getStringArrayListExtra("select_result"));
    }

    @Test
    public void untickingEverythingLeavesOnlyCancel() {
        MultiImageSelectorActivity m = open(9, "/sdcard/DCIM/3.jpg");
        shadowOf((GridView) m.findViewById(R.id.grid)).performItemClick(1);
        m.findViewById(R.id.commit).performClick();
        assertTrue(!m.isFinishing());
        m.findViewById(R.id.btn_back).performClick();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
    }
}
