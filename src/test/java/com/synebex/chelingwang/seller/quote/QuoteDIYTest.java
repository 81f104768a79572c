/*
 * Drives the seller's do-it-yourself quote flow end to end under Robolectric against the test
 * server. The first test picks up a "DIY" inquiry and opens it from the pending quotes page. It
 * then adds one part with a photo through QuoteDIYAddActivity, hands that activity's result back
 * to the detail screen and submits. Last, it checks the stored offer line and total. The second
 * test builds the add screen directly from an edit intent and checks that a listed photo is
 * decoded from its file path. Inquiry, list and offer helpers come from QuoteListTest, so both
 * classes rely on the same TestServer state.
 */
package com.synebex.chelingwang.seller.quote;

import static com.synebex.chelingwang.seller.quote.QuoteListTest.offer;
import static com.synebex.chelingwang.seller.quote.QuoteListTest.page;
import static com.synebex.chelingwang.seller.quote.QuoteListTest.pick;
import static com.synebex.chelingwang.seller.quote.QuoteListTest.quotes;
import static com.synebex.chelingwang.seller.quote.QuoteListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.personalsetting.MultiImageSelectorActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYAddActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYDetailActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.widget.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuoteDIYTest {

    @Test
    public void diyQuoteGetsAPartWithAPhotoAndIsSubmitted() throws Exception {
        JsonObject seller = TestServer.signIn("13900000803");
        // pick returns the offer id that the server created for this seller, and the final
        // assertions read that offer back by this id.
        String id = pick(seller, QuoteListTest.inquiry("DIY", "浙江杭州"));
        View quotes = quotes();
        Fragment pending = page(quotes, 0);
        TestServer.await(() -> rows(pending).getCount() == 1);
        // Position 0 of the refreshable list is a header view, so the first inquiry row is clicked
        // at position 1.
        shadowOf(((PullToRefreshListView) pending.getView().findViewById(R.id.lv_inquiry)).getRefreshableView()).performItemClick(1);
        Intent open = shadowOf(pending.getActivity()).getNextStartedActivity();
        assertEquals(QuoteDIYDetailActivity.class.getName(), open.getComponent().getClassName());
        QuoteDIYDetailActivity detail = Robolectric.buildActivity(QuoteDIYDetailActivity.class, open).setup().get();
        // A non-empty tv_time marks the detail as loaded; pressing confirm before that would not
        // exercise the network failure.
        TestServer.await(() -> ((TextView) detail.findViewById(R.id.tv_time)).length() > 0);
        // Submitting while offline must only raise the network toast ("您的网络有问题", a network
        // problem); the server is started again before the part is added, so the later submit can
        // succeed.
        TestServer.offline();
        detail.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.start();

        detail.findViewById(R.id.tv_add).performClick();
        Intent addIntent = shadowOf(detail).getNextStartedActivity();
        QuoteDIYAddActivity add = Robolectric.buildActivity(QuoteDIYAddActivity.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.et_partname)).setText("车门");
        ((EditText) add.findViewById(R.id.et_partprice)).setText("300");
        ((EditText) add.findViewById(R.id.et_partnum)).setText("2");
        // The photo grid's tap only launches the picker when these permissions are held, so they
        // are granted before the click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        GridView photos = (GridView) add.findViewById(R.id.gv_img);
        // With no photos yet, item 0 is the add tile and opens the multi-image selector.
        shadowOf(photos).performItemClick(0);
        Intent picker = shadowOf(add).getNextStartedActivity();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(5, picker.getIntExtra("max_select_count", 0));
        File photo = File.createTempFile("door", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(photo.getPath());
        // The selector's answer is fed back the way the activity reads it, a string list under
        // "select_result" holding one temp-file path.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
        // The grid now holds the chosen photo plus the add tile, so its count is 2.
        assertEquals(2, photos.getAdapter().getCount());
        // Item 0 is now the photo, so tapping it opens GalleryActivity at index 0 instead of the
        // selector.
        shadowOf(photos).performItemClick(0);
        Intent gallery = shadowOf(add).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(0, gallery.getIntExtra("ID", -1));

        // Confirm finishes the add screen with result code 2, and that is the code the detail
        // screen is given next.
        add.findViewById(R.id.tv_confirm).performClick();
        assertEquals(2, shadowOf(add).getResultCode());
        // Robolectric does not route results between separately built activities, so the add
        // screen's result intent is delivered to the detail screen by hand.
        shadowOf(detail).receiveResult(addIntent, 2, shadowOf(add).getResultIntent());
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.ll_part)).getChildCount());
        detail.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(detail::isFinishing);
        // The line is read after the detail finishes, which is when the submit has been answered.
        JsonObject line = offer(id).getAsJsonArray("parts").get(0).getAsJsonObject();
        assertEquals("车门", StubServer.str(line, "part_name"));
        // The price "300" typed for quantity "2" is stored as "300.00", and the offer amount is
        // 300 × 2 = "600.00".
        assertEquals("300.00", StubServer.str(line, "price"));
        assertEquals("600.00", StubServer.str(offer(id), "amount"));
        String picture = line.getAsJsonArray("pictures").get(0).getAsString();
        // The stored picture is not the device path that was picked.
        assertNotEquals(photo.getPath(), picture);
    }

    @Test
    public void aQuotedPartShowsAPhotoPickedOnTheDeviceFromItsFile() throws Exception {
        // The photo lives in its own temp directory, so its path is unique to this run.
        File photo = new File(Files.createTempDirectory("storage").toFile(), "door.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        OfferPart part = new OfferPart();
        part.setPictures(new ArrayList<>(Collections.singletonList(photo.getPath())));
        // The extras put the add screen in edit mode for an existing part: the part under "store",
        // its index under "position" and "from" set to "has".
        Intent edit = new Intent().putExtra("store", part).putExtra("position", 0).putExtra("from", "has");
        QuoteDIYAddActivity add = Robolectric.buildActivity(QuoteDIYAddActivity.class, edit).setup().get();
        GridView photos = (GridView) add.findViewById(R.id.gv_img);
        // The adapter's first grid cell is built here without a parent list, and its image view is
        // inspected.
        ImageView image = (ImageView) photos.getAdapter().getView(0, null, photos).findViewById(R.id.item_grid_image);
        // Robolectric's shadow bitmap records the path it was decoded from, which proves the cell
        // loaded the photo from this file.
        assertEquals(photo.getPath(), shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());
    }
}
