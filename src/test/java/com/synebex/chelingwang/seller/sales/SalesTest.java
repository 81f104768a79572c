/*
 * Tests the seller's sales-order pages in MainActivity: five status tabs with badges, the rows
 * that open order details, shipping through DeliverActivity, and pulls that fail. Orders are
 * seeded straight into the server's "orders" table and then read back after the UI acts, to check
 * status, delivery and comment fields. openSales reaches a tab by tapping through the seller tab
 * and the rb_pur button, then polls the nested fragments until that tab's list has the wanted row
 * count. addPhoto and confirm drive the delivery form's photo picker and submit button. Other
 * tests switch the server offline or swap the seller's token to make requests fail, and always
 * restore it before the next step.
 */
package com.synebex.chelingwang.seller.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.synebex.chelingwang.TestServer.next;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;
import com.synebex.chelingwang.seller.sales.activity.DeliverActivity;
import com.synebex.chelingwang.seller.sales.activity.SalesDetailActivity;
import com.synebex.chelingwang.seller.sales.fragment.SalesInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SalesTest {

    /**
     * The order of these statuses matches the tab indices, so STATUSES[tab] seeds an order that
     * belongs on that tab.
     */
    static final String[] STATUSES = {"to_pay", "to_deliver", "to_receive", "to_comment", "histories"};

    /** An order of the seller's in the given state, as InquiryRoutes makes them. */
    static JsonObject order(JsonObject seller, JsonObject buyer, String status, String model) {
        // Gson parses this lenient literal with single quotes and unquoted keys; each order has
        // one part and neither side has commented yet.
        JsonObject o = new Gson().fromJson("{part_type:'NEW',amount_text:'¥200.00',buyer_commented:'0',seller_commented:'0',comments:[],"
                + "parts:[{part_name:'刹车片',quantity:'2',part_picture:'p1'}]}", JsonObject.class);
        o.addProperty("seller_id", StubServer.str(seller, "id"));
        o.addProperty("buyer_id", StubServer.str(buyer, "id"));
        o.addProperty("buyer_name", StubServer.str(buyer, "show_name"));
        o.addProperty("model_title", model);
        o.addProperty("status", status);
        o.addProperty("status_text", status);
        // The returned record is the one stored in the "orders" table, so later reads of it see
        // the server's changes.
        return TestServer.start().insert("orders", o);
    }

    /** The seller tab's 销售单 page at the given tab, once that tab's list shows the given rows. */
    static ListView openSales(int tab, int rows) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_seller).performClick();
        // The seller layout appears only after the tap, so rb_pur is polled for before it is
        // clicked.
        TestServer.await(() -> main.findViewById(R.id.rb_pur) != null);
        main.findViewById(R.id.rb_pur).performClick();
        TestServer.await(() -> sales(main) != null);
        tabs(sales(main)).getChildAt(tab).performClick();
        // A list's count is its rows plus two wrapper views, so zero rows means a count of 2.
        TestServer.await(() -> list(sales(main), tab) != null && list(sales(main), tab).getCount() == rows + 2);
        return list(sales(main), tab);
    }

    static SalesInfoFragment sales(FragmentActivity main) {
        return sales(main.getSupportFragmentManager().getFragments());
    }

    /** The shown SalesInfoFragment among these fragments or the ones nested in them. */
    static SalesInfoFragment sales(List<Fragment> fragments) {
        // A null fragment list is treated as empty.
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (f instanceof SalesInfoFragment && f.getView() != null) {
                return (SalesInfoFragment) f;
            }
            // Only added fragments are searched for children, and the search is depth-first, so
            // the first shown match at any depth wins.
            SalesInfoFragment nested = f != null && f.isAdded() ? sales(f.getChildFragmentManager().getFragments()) : null;
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    static ListView list(SalesInfoFragment sales, int tab) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
        // finds the tab's fragment without touching the pager.
        Fragment page = sales.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + tab);
        return page == null || page.getView() == null ? null
                : ((PullToRefreshListView) page.getView().findViewById(R.id.lv_inquiry)).getRefreshableView();
    }

    static ViewGroup tabs(SalesInfoFragment sales) {
        return (ViewGroup) sales.getView().findViewById(R.id.tl_top);
    }

    static String badge(ViewGroup tabs, int tab) {
        TextView badge = (TextView) ((ViewGroup) tabs.getChildAt(tab)).getChildAt(1);
        // A hidden badge reads as "", so a tab with no orders can be compared like the others.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void fiveListsWithBadgesAndTheHistoryRowOpensItsOrder() {
        JsonObject seller = TestServer.signIn("13900000911");
        JsonObject buyer = TestServer.signIn("13900000912");
        order(seller, buyer, "to_pay", "奥迪A4L");
        order(seller, buyer, "to_deliver", "宝马3系");
        order(seller, buyer, "to_deliver", "宝马X5");
        order(seller, buyer, "to_comment", "雅阁");
        JsonObject older = order(seller, buyer, "histories", "奥迪Q5");
        JsonObject newer = order(seller, buyer, "histories", "思域");
        ListView pay = openSales(0, 1);
        ViewGroup tabs = tabs(sales((FragmentActivity) pay.getContext()));
        // Two to_deliver orders give badge "2" on tab 1, and one to_comment order gives "1" on tab
        // 3.
        assertEquals("2", badge(tabs, 1));
        assertEquals("1", badge(tabs, 3));

        ListView history = openSales(4, 2);
        // History rows come newest first: the order inserted last is at position 1 and the earlier
        // one at 2.
        shadowOf(history).performItemClick(1);
        Intent detail = shadowOf((Activity) history.getContext()).getNextStartedActivity();
        // A history row opens its detail with "from" set to "finish" and the order carried as an
        // OfferPartBean.
        assertEquals("finish", detail.getStringExtra("from"));
        assertEquals(StubServer.str(newer, "id"), ((OfferPartBean) detail.getSerializableExtra("OfferPartBean")).getId());
        shadowOf(history).performItemClick(2);
        detail = shadowOf((Activity) history.getContext()).getNextStartedActivity();
        assertEquals(StubServer.str(older, "id"), ((OfferPartBean) detail.getSerializableExtra("OfferPartBean")).getId());
    }

    @Test
    public void shipButtonDeliversWithAPhotoToTheBuyersToReceiveList() throws Exception {
        JsonObject seller = TestServer.signIn("13900000921");
        JsonObject buyer = TestServer.signIn("13900000922");
        JsonObject o = order(seller, buyer, "to_deliver", "宝马3系");
        ListView ship = openSales(1, 1);
        Activity host = (Activity) ship.getContext();
        // The row at adapter position 1 is the first order, and its tv_change button starts the
        // delivery form.
        ship.getAdapter().getView(1, null, ship).findViewById(R.id.tv_change).performClick();
        DeliverActivity deliver = next(host, DeliverActivity.class);
        String[] fields = {"顺丰", "SF1001", "王师傅", "13800000000", "12", "轻放"};
        int[] ids = {R.id.et_companyname, R.id.et_wuliudanhao, R.id.et_lianxiren, R.id.et_lianxidianhua, R.id.et_yunfei, R.id.et_beizhu};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) deliver.findViewById(ids[i])).setText(fields[i]);
        }
        // The photo is added after the fields are typed and before the submit, so the delivery
        // carries one picture.
        addPhoto(deliver);
        deliver.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(deliver::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(deliver).getResultCode());
        // Shipping moves the order to "to_receive", and the server writes one message of that type
        // for the buyer.
        assertEquals("to_receive", StubServer.str(o, "status"));
        JsonObject d = o.getAsJsonObject("delivery");
        assertEquals("SF1001", StubServer.str(d, "waybill_no"));
        assertEquals("13800000000", StubServer.str(d, "contact_phone"));
        assertEquals(1, d.getAsJsonArray("pictures").size());
        boolean told = false;
        for (JsonObject m : TestServer.start().table("messages")) {
            // The flag becomes true if any message targets this buyer with that type.
            told |= StubServer.str(buyer, "id").equals(StubServer.str(m, "user_id")) && "buyer/orders/to_receive".equals(StubServer.str(m, "type"));
        }
        assertTrue(told);

        // The same order again: the server refuses, the form stays with the server's words.
        DeliverActivity again = Robolectric.buildActivity(DeliverActivity.class, deliver.getIntent()).setup().get();
        again.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(() -> "该订单不能发货".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!again.isFinishing());
    }

    /** Picks one photo through the grid's add tile, as the selector returns it. */
    static void addPhoto(DeliverActivity deliver) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((GridView) deliver.findViewById(R.id.gv_img)).performItemClick(0);
        // The selector is started for a result, and its intent is reused to send the chosen paths
        // back.
        Intent pick = shadowOf(deliver).getNextStartedActivityForResult().intent;
        // The delivery form allows up to 9 photos.
        assertEquals(9, pick.getIntExtra("max_select_count", 0));
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "box.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40 by 40 JPEG is written, so the file can be decoded and uploaded.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(photo.getPath());
        shadowOf(deliver).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
    }

    /** Taps 确定 and waits for the toast; the spinner is gone by then. */
    static void confirm(DeliverActivity deliver, String toast) {
        deliver.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // The await has already seen the toast, so the spinner dialog must be gone at that point
        // and not just later.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deliveryFailuresCloseTheSpinnerAndARetryUploadsAfresh() throws Exception {
        JsonObject seller = TestServer.signIn("13900000941");
        // The order starts as to_receive, so even a delivery that gets through is refused until
        // the status is changed below.
        JsonObject o = order(seller, seller, "to_receive", "宝马3系");
        DeliverActivity deliver = Robolectric.buildActivity(DeliverActivity.class,
                new Intent().putExtra("id", StubServer.str(o, "id"))).setup().get();
        TestServer.offline();
        confirm(deliver, "您的网络有问题"); // no photo: the delivery itself fails
        TestServer.start();
        addPhoto(deliver);
        String token = StubServer.str(seller, "token");
        seller.addProperty("token", "gone");
        confirm(deliver, "请先登录"); // the upload token is refused
        seller.addProperty("token", token);
        deliver.findViewById(R.id.tv_comfirm).performClick(); // the token comes, the upload fails
        // The server goes offline only after the click, so the token request is served while the
        // upload itself fails.
        TestServer.offline();
        TestServer.await(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TestServer.start();
        confirm(deliver, "该订单不能发货"); // uploaded, then refused
        // Only after the status is put back to to_deliver does a submit succeed.
        o.addProperty("status", "to_deliver");
        deliver.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(deliver::isFinishing);
        // After a failed upload and a refused delivery, the stored delivery still holds exactly
        // one picture from the final submit.
        assertEquals(1, o.getAsJsonObject("delivery").getAsJsonArray("pictures").size());
    }

    @Test
    public void aFailedPullEndsWithTheReasonAndNoStaleRows() {
        JsonObject seller = TestServer.signIn("13900000951");
        String token = StubServer.str(seller, "token");
        // One order per tab, seeded and opened one tab at a time, so each opened list shows a
        // single row.
        for (int tab = 0; tab < 5; tab++) {
            order(seller, seller, STATUSES[tab], "雅阁");
            ListView list = openSales(tab, 1);
            PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
            seller.addProperty("token", "gone");
            pull.pullDownToRefresh();
            // The wait needs both the toast and the header reset, so the pull has fully ended
            // before the count check.
            TestServer.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()) && "下拉刷新".equals(header(list)));
            // The failed pull leaves only the two wrapper views, with no row from the earlier
            // load.
            assertEquals(2, list.getCount());
            seller.addProperty("token", token);
            TestServer.offline();
            // The pull-up path is checked too: offline, it must also end with the network toast
            // and the header reset.
            pull.pullUpToRefresh();
            TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()) && "下拉刷新".equals(header(list)));
            TestServer.start();
            // Clearing toasts keeps the next tab's wait from matching a toast shown for this tab.
            ShadowToast.reset();
        }
    }

    @Test
    public void signingInOnAnOpenTabThenPullingLoadsTheOrders() {
        FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication());
        for (int tab = 0; tab < 5; tab++) {
            // Each pass signs in a different seller, one per tab.
            JsonObject seller = TestServer.signIn("1390000096" + tab);
            order(seller, seller, STATUSES[tab], "雅阁");
            // The signed-in user is kept from the FinalDb table and then deleted, so the tab opens
            // signed out and shows no rows.
            User me = db.findAll(User.class).get(0);
            db.deleteAll(User.class);
            ListView list = openSales(tab, 0);
            // Saving the user back signs them in while the tab is already open, and the pull then
            // loads the one order: 1 row plus 2 wrapper views.
            db.save(me);
            ((PullToRefreshListView) list.getParent()).pullDownToRefresh();
            TestServer.await(() -> list.getCount() == 3);
            // The user table is emptied so the next pass's sign-in is the only stored user.
            db.deleteAll(User.class);
        }
    }

    static String header(ListView list) {
        // Position 0 of the list's adapter is the pull header TextView.
        return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    }

    @Test
    public void detailCommentsOnTheBuyerCancelsUnpaidAndOpensDelivery() {
        JsonObject seller = TestServer.signIn("13900000931");
        JsonObject buyer = TestServer.signIn("13900000932");
        JsonObject toComment = order(seller, buyer, "to_comment", "雅阁");
        ListView comment = openSales(3, 1);
        comment.getAdapter().getView(1, null, comment).findViewById(R.id.tv_change).performClick();
        SalesDetailActivity detail = next((Activity) comment.getContext(), SalesDetailActivity.class);
        assertEquals("雅阁", ((TextView) detail.findViewById(R.id.tv_carName)).getText().toString());
        // Confirming with an empty comment only shows "评价内容不能为空" (the comment can't be empty) and
        // sends nothing.
        detail.findViewById(R.id.tv_confirm).performClick();
        assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast());
        // Choosing rb_bad stores the comment with good "0".
        detail.findViewById(R.id.rb_bad).performClick();
        ((EditText) detail.findViewById(R.id.et_comment)).setText("付款慢");
        detail.findViewById(R.id.tv_confirm).performClick();
        TestServer.await(detail::isFinishing);
        assertEquals("1", StubServer.str(toComment, "seller_commented"));
        JsonObject c = toComment.getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("0", StubServer.str(c, "good"));
        assertEquals("付款慢", StubServer.str(c, "content"));
        // Once the seller has commented, the order appears on the history tab, which openSales
        // waits for.
        openSales(4, 1); // commented by the seller: now in the seller's history

        JsonObject toPay = order(seller, buyer, "to_pay", "奥迪A4L");
        ListView pay = openSales(0, 1);
        shadowOf(pay).performItemClick(1);
        SalesDetailActivity unpaid = next((Activity) pay.getContext(), SalesDetailActivity.class);
        // On an unpaid order the confirm button cancels it, and the server's status_text becomes
        // "已取消" (cancelled).
        unpaid.findViewById(R.id.tv_confirm).performClick();
        TestServer.await(unpaid::isFinishing);
        assertEquals("已取消", StubServer.str(toPay, "status_text"));

        JsonObject toDeliver = order(seller, buyer, "to_deliver", "宝马X5");
        ListView ship = openSales(1, 1);
        shadowOf(ship).performItemClick(1);
        SalesDetailActivity paid = next((Activity) ship.getContext(), SalesDetailActivity.class);
        // On a paid to_deliver order the same button opens the delivery form with the order's id.
        paid.findViewById(R.id.tv_confirm).performClick();
        Intent deliver = shadowOf(paid).getNextStartedActivity();
        assertEquals(DeliverActivity.class.getName(), deliver.getComponent().getClassName());
        assertEquals(StubServer.str(toDeliver, "id"), deliver.getStringExtra("id"));
    }
}
