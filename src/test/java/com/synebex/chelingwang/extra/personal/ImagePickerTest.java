/*
 * Tests the multi-image picker by starting it with the extras that the delivery, quote and inquiry
 * screens use, over three pictures inserted into the media store. The open helper sets the
 * selection limit and any already-chosen paths. The tests then tap grid cells and the commit or
 * back button, and check what the screen hands back. One test fills the limit and confirms. The
 * other clears its only pick and finds that commit no longer finishes the screen.
 */
package com.synebex.chelingwang.extra.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /** The picker as the delivery, quote and inquiry screens start it, over three pictures on the device. */
    static MultiImageSelectorActivity open(int max, String... chosen) {
        // show_camera true adds a camera cell ahead of the pictures, and default_list carries
        // paths that start out selected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiImageSelectorActivity.class)
                .putExtra("show_camera", true).putExtra("max_select_count", max).putExtra("select_count_mode", 1)
                .putExtra("default_list", new ArrayList<>(Arrays.asList(chosen)));
        // Each call inserts three image rows. Robolectric gives every test a fresh application,
        // and each test calls open once, so each test sees exactly three pictures.
        for (int i = 1; i <= 3; i++) {
            ContentValues picture = new ContentValues();
            picture.put(MediaStore.Images.Media.DISPLAY_NAME, i + ".jpg");
            picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        }
        return Robolectric.buildActivity(MultiImageSelectorActivity.class, intent).setup().get();
    }

    @Test
    public void pickUpToTheLimitAndConfirm() {
        MultiImageSelectorActivity m = open(2, "/sdcard/old.jpg");
        GridView grid = (GridView) m.findViewById(R.id.grid);
        // Four cells: the camera cell at position 0 plus the three pictures.
        assertEquals(4, grid.getAdapter().getCount());
        // Cell 2 is the second picture; its path is kept to check the result order.
        String second = (String) grid.getAdapter().getItem(2);
        // With old.jpg preselected and a limit of 2, this tap makes two chosen, so the tap on cell
        // 3 is refused with the limit toast.
        shadowOf(grid).performItemClick(2);
        shadowOf(grid).performItemClick(3);
        assertEquals("已经达到最高选择数量", ShadowToast.getTextOfLatestToast());
        m.findViewById(R.id.commit).performClick();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // The result lists the preselected path first, then the one picked here.
        assertEquals(Arrays.asList("/sdcard/old.jpg", second),
                shadowOf(m).getResultIntent().getStringArrayListExtra("select_result"));
    }

    @Test
    public void untickingEverythingLeavesOnlyCancel() {
        MultiImageSelectorActivity m = open(9);
        GridView grid = (GridView) m.findViewById(R.id.grid);
        // Tapping the same picture twice selects and then unselects it, leaving nothing chosen.
        shadowOf(grid).performItemClick(1);
        shadowOf(grid).performItemClick(1);
        m.findViewById(R.id.commit).performClick();
        // With nothing chosen, commit leaves the screen open; only back finishes it, and with
        // RESULT_CANCELED.
        assertFalse(m.isFinishing());
        m.findViewById(R.id.btn_back).performClick();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
    }
}
