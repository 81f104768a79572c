/*
 * Drives the buyer's inquiry screens under Robolectric against the stub server. Helpers seed
 * inquiries and seller offers straight into the server's tables, open InquiryActivity or a detail
 * screen, and build rows and nested lists from the list adapters without a layout pass. Each test
 * signs in a buyer with its own phone number, seeds data, clicks views, and uses TestServer.await
 * to pump the main looper until replies from network threads land. Results are checked on screen
 * (toasts, texts, counts) and in the server tables, such as the orders table for a chosen offer.
 * Tests that call TestServer.offline call TestServer.start again to point the app back at the
 * server.
 */
package com.synebex.chelingwang.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.buyer.inquirysheet.InquirySheetFragment;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryActivity;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryDIYDetailActivity;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryDetailActivity;
import com.synebex.chelingwang.buyer.inquirysheet.fragment.HistoryFragment;
import com.synebex.chelingwang.buyer.inquirysheet.fragment.InquiryFragment;
import com.synebex.chelingwang.buyer.inquirysheet.fragment.LockFragment;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.widget.ImagePagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import net.tsz.afinal.FinalDb;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InquiryTest {

    /** An inquiry of the buyer as CarRoutes posts it, with one part per name (quantity 2, 原厂件). */
    static JsonObject inquiry(JsonObject buyer, String type, String status, String... partNames) {
        // The server is started or reused first, so the inquiry can be inserted and part ids drawn
        // from it.
        StubServer s = TestServer.start();
        JsonObject q = new JsonObject();
        q.addProperty("buyer_id", StubServer.str(buyer, "id"));
        q.addProperty("model_title", "奥迪A4L " + type);
        q.addProperty("brand_logo", "audi.png");
        q.addProperty("part_type", type);
        q.addProperty("description", "左前大灯");
        q.addProperty("start_time", "2024-01-01 10:00:00");
        // The expiry lies far ahead, so open and locked inquiries are not past their end time
        // whenever the tests run.
        q.addProperty("expire_time", "2099-01-01 10:00:00");
        q.addProperty("status", status);
        q.addProperty("status_text", status);
        q.add("pictures", new JsonArray());
        JsonArray parts = new JsonArray();
        for (String name : partNames) {
            JsonObject p = new JsonObject();
            p.addProperty("id", s.newId());
            p.addProperty("part_name", name);
            p.addProperty("quantity", "2");
            // Only an OLD inquiry gets OLD parts; every other type, DIY included, gets CRT, while
            // preference_text is 原厂件 for every type.
            p.addProperty("preference", "OLD".equals(type) ? "OLD" : "CRT");
            p.addProperty("preference_text", "原厂件");
            p.addProperty("picture", "p.png");
            parts.add(p);
        }
        q.add("parts", parts);
        // Tests keep the object that insert returns, reading its id and status and editing its
        // fields later.
        return s.insert("inquiries", q);
    }

    /** A seller's quoted offer as QuoteRoutes keeps it: one price per inquiry part, or DIY lines. */
    static JsonObject offer(JsonObject q, String seller, String... prices) {
        // Each call inserts a new seller user, so two offers never share a seller id, even under
        // the same seller name.
        StubServer s = TestServer.start();
        JsonObject u = new JsonObject();
        u.addProperty("show_name", seller);
        s.insert("users", u);
        JsonObject o = new JsonObject();
        o.addProperty("inquiry_id", StubServer.str(q, "id"));
        o.addProperty("seller_id", StubServer.str(u, "id"));
        o.addProperty("seller_name", seller);
        o.addProperty("seller_avatar", "a.png");
        o.addProperty("status", "offered");
        JsonArray lines = new JsonArray();
        for (int i = 0; i < prices.length; i++) {
            JsonObject line = new JsonObject();
            line.addProperty("id", s.newId());
            // The line shape follows the inquiry's part_type. A DIY inquiry has no parts, so each
            // price becomes a standalone line with quantity 1 and two pictures. Any other type
            // takes the inquiry part at the same index, so prices must not outnumber the parts or
            // get(i) throws.
            if ("DIY".equals(StubServer.str(q, "part_type"))) {
                line.addProperty("part_name", "DIY件" + i);
                line.addProperty("quantity", "1");
                JsonArray pictures = new JsonArray();
                pictures.add("x1.png");
                pictures.add("x2.png");
                line.add("pictures", pictures);
            } else {
                JsonObject part = q.getAsJsonArray("parts").get(i).getAsJsonObject();
                line.addProperty("part_id", StubServer.str(part, "id"));
                line.addProperty("part_name", StubServer.str(part, "part_name"));
                line.addProperty("quantity", StubServer.str(part, "quantity"));
            }
            // The same price string fills all three fields; for example, "100" gives price_text
            // ¥100.
            line.addProperty("offered_price", prices[i]);
            line.addProperty("price", prices[i]);
            line.addProperty("price_text", "¥" + prices[i]);
            lines.add(line);
        }
        o.add("parts", lines);
        return s.insert("offers", o);
    }

    /** The list page of the given type that the inquiry sheet shows. */
    static View page(InquiryActivity a, Class<?> type) {
        // Looks only at the activity's top-level fragments and returns the first of the given
        // type, failing the test if none is attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    static ListView list(View page) {
        // Unwraps the inner ListView of the pull-to-refresh widget, the view whose adapter carries
        // the pull header read by header().
        return ((PullToRefreshListView) page.findViewById(R.id.lv_inquiry)).getRefreshableView();
    }

    static Adapter rows(View page) {
        // The list adapter is wrapped to add extra views; the wrapped adapter holds only the
        // inquiry rows, so its count is the number of inquiries loaded.
        return ((HeaderViewListAdapter) list(page).getAdapter()).getWrappedAdapter();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the detail screen of the first inquiry on the open tab, as a tap on its row does. */
    static <T extends Activity> T detail(Class<T> type) {
        // The await ensures exactly one row has loaded, and click position 1 skips the pull header
        // at position 0, so the first inquiry row is tapped.
        InquiryActivity a = Robolectric.buildActivity(InquiryActivity.class).setup().get();
        View page = page(a, InquiryFragment.class);
        TestServer.await(() -> rows(page).getCount() == 1);
        list(page).performItemClick(null, 1, 1);
        // The click only records the intent in the shadow; the detail screen is built from that
        // intent by hand once the requested activity class is checked.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Row position of the detail list, with its nested list of offers (or of store parts). */
    static ListView nested(Activity a, int position, int listId) {
        // Builds the row fresh with a null convertView and takes its inner list, so each call
        // reflects the adapter's current data; tests call it again after every change.
        ListView parts = (ListView) a.findViewById(R.id.lv_parts);
        return (ListView) parts.getAdapter().getView(position, null, parts).findViewById(listId);
    }

    static View child(ListView nested, int position) {
        // Builds one row of a nested list the same way; the position counts any extra views,
        // because the adapter is used unwrapped.
        return nested.getAdapter().getView(position, null, nested);
    }

    static JsonObject order(JsonObject offer) {
        // Scans the orders table for the entry whose offer_id matches this offer's id; null means
        // no order exists, which tests use to see an order removed.
        for (JsonObject o : TestServer.start().table("orders")) {
            if (StubServer.str(offer, "id").equals(StubServer.str(o, "offer_id"))) {
                return o;
            }
        }
        return null;
    }

    static Fragment find(FragmentManager fm, Class<?> type) {
        // A manager that reports no fragment list is treated as empty.
        for (Fragment f : fm.getFragments() == null ? new java.util.ArrayList<Fragment>() : fm.getFragments()) {
            // Searches depth-first: null entries are skipped, a match returns at once, and
            // otherwise each fragment's child manager is searched, so pages nested inside the home
            // screen are found.
            Fragment found = f == null ? null : type.isInstance(f) ? f : find(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void homeScreenBuyerTabShowsTheInquirySheetAndThePurchases() {
        JsonObject buyer = TestServer.signIn("13900000506");
        inquiry(buyer, "NEW", "inquiring", "大灯");
        // The static field is set before the activity is built, so the home screen is created with
        // this value.
        MainActivity.model = 0;
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = m.getSupportFragmentManager();
        // The buyer's inquiry page sits deep in the home screen's fragment tree, so the wait needs
        // both find() and one loaded row.
        TestServer.await(() -> find(fm, InquiryFragment.class) != null
                && rows(find(fm, InquiryFragment.class).getView()).getCount() == 1);
        ViewPager vp = (ViewPager) find(fm, BillsFragment.class).getView().findViewById(R.id.vp);
        // Clicking the rb_pur button is expected to move the bills pager to page 1.
        m.findViewById(R.id.rb_pur).performClick();
        assertEquals(1, vp.getCurrentItem());

        // After switching to the seller side and idling, no inquiry sheet fragment may remain
        // anywhere in the tree; switching back must load the row again.
        m.findViewById(R.id.tv_seller).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(find(fm, InquirySheetFragment.class));
        m.findViewById(R.id.tv_buyer).performClick();
        TestServer.await(() -> find(fm, InquiryFragment.class) != null
                && rows(find(fm, InquiryFragment.class).getView()).getCount() == 1);
    }

    @Test
    public void inquirySheetListsEachStatusWithTheLockedBadge() {
        // Five inquiries are seeded: two open (a NEW one with an offer and an OLD one), one locked
        // and two cancelled. The open tab should list two rows, the lock tab one and history two.
        JsonObject buyer = TestServer.signIn("13900000501");
        offer(inquiry(buyer, "NEW", "inquiring", "大灯"), "甲汽配", "100");
        inquiry(buyer, "OLD", "inquiring", "机油");
        inquiry(buyer, "OLD", "locked", "刹车片");
        inquiry(buyer, "NEW", "cancelled", "雨刮");
        inquiry(buyer, "OLD", "cancelled", "后视镜");
        InquiryActivity a = Robolectric.buildActivity(InquiryActivity.class).setup().get();
        View open = page(a, InquiryFragment.class);
        TestServer.await(() -> rows(open).getCount() == 2);
        // Rows are expected newest first: position 0 is the OLD inquiry inserted second, and
        // position 1 is the NEW one with the offer.
        View row = rows(open).getView(1, null, null);
        View oldOpen = rows(open).getView(0, null, null);
        assertEquals("奥迪A4L NEW", text(row, R.id.tv_carName));
        assertEquals("已有报价", text(row, R.id.tv_offered));
        // each row's parts keep its own type, whichever row was bound last
        ListView openParts = (ListView) row.findViewById(R.id.lv_part);
        ListView oldOpenParts = (ListView) oldOpen.findViewById(R.id.lv_part);
        // Both parts carry preference_text 原厂件, yet the OLD row must show 拆车件, so the label is
        // expected to follow the inquiry type.
        assertEquals("原厂件 拆车件", text(openParts.getAdapter().getView(0, null, openParts), R.id.tv_class) + " "
                + text(oldOpenParts.getAdapter().getView(0, null, oldOpenParts), R.id.tv_class));
        // The lock tab is the tab strip's second child, and its second child is the badge,
        // expected to count the single locked inquiry.
        ViewGroup lockTab = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tl_top)).getChildAt(1);
        assertEquals("1", ((TextView) lockTab.getChildAt(1)).getText().toString());

        ((PullToRefreshListView) open.findViewById(R.id.lv_inquiry)).pullUpToRefresh();
        TestServer.await(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));

        lockTab.performClick();
        View locked = page(a, LockFragment.class);
        TestServer.await(() -> rows(locked).getCount() == 1);
        ListView lockedParts = (ListView) rows(locked).getView(0, null, null).findViewById(R.id.lv_part);
        assertEquals("拆车件", text(lockedParts.getAdapter().getView(0, null, lockedParts), R.id.tv_class));
        // Tapping a part inside a locked row starts a screen with the extra from=Lock.
        lockedParts.performItemClick(null, 0, 0);
        assertEquals("Lock", shadowOf(a).getNextStartedActivity().getStringExtra("from"));

        ((ViewGroup) a.findViewById(R.id.tl_top)).getChildAt(2).performClick();
        View history = page(a, HistoryFragment.class);
        TestServer.await(() -> rows(history).getCount() == 2);
        View newRow = rows(history).getView(1, null, null);
        View oldRow = rows(history).getView(0, null, null);
        // In history, the cancelled OLD row at position 0 shows 已结束 in its time field.
        assertEquals("已结束", text(oldRow, R.id.tv_time));
        ListView newParts = (ListView) newRow.findViewById(R.id.lv_part);
        ListView oldParts = (ListView) oldRow.findViewById(R.id.lv_part);
        assertEquals("原厂件", text(newParts.getAdapter().getView(0, null, newParts), R.id.tv_class));
        assertEquals("拆车件", text(oldParts.getAdapter().getView(0, null, oldParts), R.id.tv_class));
    }

    @Test
    public void choosingAnOfferPerPartPlacesTheOrderAndChatsWithTheSeller() {
        JsonObject buyer = TestServer.signIn("13900000502");
        // Two parts at quantity 2 each get two offers: 甲汽配 quotes 100 and 50, and 乙汽配 quotes 90
        // and 60.
        JsonObject q = inquiry(buyer, "NEW", "inquiring", "大灯", "刹车片");
        JsonObject first = offer(q, "甲汽配", "100", "50");
        JsonObject second = offer(q, "乙汽配", "90", "60");
        InquiryDetailActivity d = detail(InquiryDetailActivity.class);
        ((ListView) d.findViewById(R.id.lv_parts)).performItemClick(null, 0, 0);

        // Row 1 of part 0's offer list is 乙汽配; checking it orders that part alone, 90 × 2 =
        // 180.00, with one offer in the total.
        child(nested(d, 0, R.id.list_view_products), 1).findViewById(R.id.cb_offer).performClick();
        TestServer.await(() -> order(second) != null);
        JsonObject order = order(second);
        assertEquals("to_pay", StubServer.str(order, "status"));
        assertEquals("180.00", StubServer.str(order, "amount"));
        assertEquals(StubServer.str(buyer, "id"), StubServer.str(order, "buyer_id"));
        assertEquals("大灯", StubServer.str(order.getAsJsonArray("parts").get(0).getAsJsonObject(), "part_name"));
        assertEquals("合计：¥180.00（1个报价）", text(d.getWindow().getDecorView(), R.id.tv_total));

        // Checking 甲汽配 on the same part replaces the choice: 乙汽配's order is removed and a new one
        // is made.
        child(nested(d, 0, R.id.list_view_products), 0).findViewById(R.id.cb_offer).performClick();
        TestServer.await(() -> order(second) == null && order(first) != null);
        // The new order is 100 × 2 = 200.00; only the chosen offer becomes bidden, and the other
        // stays offered.
        assertEquals("200.00", StubServer.str(order(first), "amount"));
        assertEquals("bidden", StubServer.str(first, "status"));
        assertEquals("offered", StubServer.str(second, "status"));

        // Tapping the seller logo starts a chat whose data URI carries the seller's id as
        // targetId.
        child(nested(d, 0, R.id.list_view_products), 0).findViewById(R.id.iv_logo).performClick();
        assertEquals(StubServer.str(first, "seller_id"),
                shadowOf(d).getNextStartedActivity().getData().getQueryParameter("targetId"));
    }

    @Test
    public void loadMoreFetchesTheNextOffersOfEachPart() {
        JsonObject buyer = TestServer.signIn("13900000503");
        JsonObject q = inquiry(buyer, "NEW", "inquiring", "大灯", "刹车片");
        // Five sellers each quote both parts; for example, seller 3 quotes 13 and 23.
        for (int i = 1; i <= 5; i++) {
            offer(q, "卖家" + i, "1" + i, "2" + i);
        }
        InquiryDetailActivity d = detail(InquiryDetailActivity.class);
        for (int part = 0; part < 2; part++) {
            ListView offers = nested(d, part, R.id.list_view_products);
            // Each part first shows three of its five offers.
            assertEquals(3, ((HeaderViewListAdapter) offers.getAdapter()).getWrappedAdapter().getCount());
            // Position 3, just past the three offers, is the view holding the load-more button.
            child(offers, 3).findViewById(R.id.btn_loadmore).performClick();
            // The loop index is copied into an effectively final local for the lambda.
            int p = part;
            TestServer.await(() -> ((HeaderViewListAdapter) nested(d, p, R.id.list_view_products).getAdapter())
                    .getWrappedAdapter().getCount() == 5);
        }
        // Both parts now hold five offers, so one more load for part 0 finds nothing and shows the
        // no-more-offers toast.
        child(nested(d, 0, R.id.list_view_products), 5).findViewById(R.id.btn_loadmore).performClick();
        TestServer.await(() -> "没有更多报价信息了".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void lockUnlockAndCancelTheInquiry() {
        JsonObject buyer = TestServer.signIn("13900000504");
        JsonObject q = inquiry(buyer, "NEW", "inquiring", "大灯");
        JsonObject o = offer(q, "甲汽配", "100");
        InquiryDetailActivity d = detail(InquiryDetailActivity.class);
        TextView lock = (TextView) d.findViewById(R.id.tv_lock);
        // While the server is unreachable, the lock click must fail with the network toast;
        // start() then restores the address.
        TestServer.offline();
        lock.performClick();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.start();

        // The test's inquiry object is marked cancelled, and the next lock click is expected to be
        // refused with a toast naming that status; the status is then set back to inquiring.
        q.addProperty("status", "cancelled");
        q.addProperty("status_text", "已取消");
        lock.performClick();
        TestServer.await(() -> "询价单当前状态为已取消，不能锁定".equals(ShadowToast.getTextOfLatestToast()));
        q.addProperty("status", "inquiring");

        lock.performClick();
        // A successful lock turns the button text into 解锁 and the server record into locked.
        TestServer.await(() -> lock.getText().toString().equals("解锁"));
        assertEquals("locked", StubServer.str(q, "status"));
        ((ListView) d.findViewById(R.id.lv_parts)).performItemClick(null, 0, 0);
        View offerRow = child(nested(d, 0, R.id.list_view_products), 0);
        // While locked, the offer checkbox is disabled, and tapping the row only shows the
        // unlock-first toast.
        assertFalse(offerRow.findViewById(R.id.cb_offer).isEnabled());
        offerRow.findViewById(R.id.rl_layout).performClick();
        assertEquals("请先解锁订单", ShadowToast.getTextOfLatestToast());

        // Unlocking restores 锁定 and inquiring, after which an offer can be chosen and ordered
        // again.
        lock.performClick();
        TestServer.await(() -> lock.getText().toString().equals("锁定"));
        assertEquals("inquiring", StubServer.str(q, "status"));
        child(nested(d, 0, R.id.list_view_products), 0).findViewById(R.id.cb_offer).performClick();
        TestServer.await(() -> order(o) != null);

        // Cancelling finishes the screen, marks the inquiry cancelled, removes the order and sets
        // the chosen offer back to offered.
        d.findViewById(R.id.tv_cancel).performClick();
        TestServer.await(d::isFinishing);
        assertEquals("cancelled", StubServer.str(q, "status"));
        assertNull(order(o));
        assertEquals("offered", StubServer.str(o, "status"));
    }

    @Test
    public void diyInquiryPicksPartsByStoreAndShowsTheirPhotos() {
        JsonObject buyer = TestServer.signIn("13900000505");
        // A DIY inquiry with no parts gets two offers: 甲汽配 with lines of 30 and 20, and 乙汽配 with
        // one line of 25 whose pictures are then set to JSON null.
        JsonObject q = inquiry(buyer, "DIY", "inquiring");
        JsonObject first = offer(q, "甲汽配", "30", "20");
        offer(q, "乙汽配", "25").getAsJsonArray("parts").get(0).getAsJsonObject().add("pictures", JsonNull.INSTANCE);
        InquiryDIYDetailActivity d = detail(InquiryDIYDetailActivity.class);
        // As in the lock test, a lock click while offline must show the network toast.
        TestServer.offline();
        d.findViewById(R.id.tv_lock).performClick();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.start();
        assertEquals("甲汽配", text(((ListView) d.findViewById(R.id.lv_parts)).getAdapter().getView(0, null, null), R.id.tv_name));

        // Checking both lines of the first store orders them together: 30 + 20 at quantity 1 each
        // is 50.00, with two offers in the total. The await therefore waits for that amount, not
        // just for an order to exist.
        child(nested(d, 0, R.id.lv_childList), 0).findViewById(R.id.cb_offer).performClick();
        child(nested(d, 0, R.id.lv_childList), 1).findViewById(R.id.cb_offer).performClick();
        TestServer.await(() -> order(first) != null && "50.00".equals(StubServer.str(order(first), "amount")));
        assertEquals("合计：¥50.00（2个报价）", text(d.getWindow().getDecorView(), R.id.tv_total));

        // Tapping a line's photo opens the image pager with its two pictures, starting on the
        // first of two.
        child(nested(d, 0, R.id.lv_childList), 0).findViewById(R.id.iv_lilogo).performClick();
        Intent photos = shadowOf(d).getNextStartedActivity();
        assertEquals(2, photos.getStringArrayListExtra("image_urls").size());
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, photos).setup().get();
        assertEquals("1/2", text(pager.getWindow().getDecorView(), R.id.indicator));
        // The second store's line has null pictures, so tapping its photo starts nothing.
        child(nested(d, 1, R.id.lv_childList), 0).findViewById(R.id.iv_lilogo).performClick();
        assertNull(shadowOf(d).getNextStartedActivity());

        // The store row's logo opens a chat with that store's seller.
        ListView stores = (ListView) d.findViewById(R.id.lv_parts);
        stores.getAdapter().getView(0, null, stores).findViewById(R.id.iv_lilogo).performClick();
        assertEquals(StubServer.str(first, "seller_id"),
                shadowOf(d).getNextStartedActivity().getData().getQueryParameter("targetId"));
    }

    static String header(View page) {
        // Position 0 of the unwrapped adapter is the pull header, a TextView whose text reads 下拉刷新
        // again once a refresh has ended.
        return ((TextView) list(page).getAdapter().getView(0, null, list(page))).getText().toString();
    }

    @Test
    public void eachListEndsItsRefreshOnAFailureARefusalOrAnEmptyPage() {
        JsonObject buyer = TestServer.signIn("13900000507");
        // One inquiry per tab (open, locked, cancelled) in tab order, so qs[i] is the only row on
        // tab i.
        JsonObject[] qs = {inquiry(buyer, "NEW", "inquiring", "大灯"), inquiry(buyer, "OLD", "locked", "刹车片"),
                inquiry(buyer, "NEW", "cancelled", "雨刮")};
        InquiryActivity a = Robolectric.buildActivity(InquiryActivity.class).setup().get();
        ViewGroup tabs = (ViewGroup) a.findViewById(R.id.tl_top);
        Class<?>[] types = {InquiryFragment.class, LockFragment.class, HistoryFragment.class};
        // on each tab: a pull that fails, one refused, then an empty first page once the row is gone
        for (int i = 0; i < 3; i++) {
            tabs.getChildAt(i).performClick();
            View page = page(a, types[i]);
            PullToRefreshListView lv = (PullToRefreshListView) page.findViewById(R.id.lv_inquiry);
            // A count of 3 is the one row plus the list's two extra views.
            TestServer.await(() -> list(page).getCount() == 3);
            TestServer.offline();
            lv.pullDownToRefresh();
            // A pull is expected to clear the rows at once, before the request answers.
            assertEquals(2, list(page).getCount());
            TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()) && header(page).equals("下拉刷新"));
            TestServer.start();
            // The buyer's server record gets a different token, and the next pull is expected to
            // be refused with the login toast; the token is restored afterwards.
            buyer.addProperty("token", "expired");
            lv.pullDownToRefresh();
            TestServer.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()) && header(page).equals("下拉刷新"));
            buyer.addProperty("token", "t-" + StubServer.str(buyer, "id"));

            lv.pullDownToRefresh();
            TestServer.await(() -> list(page).getCount() == 3);
            // With the tab's inquiry removed from the server, the first page comes back empty: the
            // nothing view shows, and only the two extra views remain.
            TestServer.start().table("inquiries").remove(qs[i]);
            lv.pullDownToRefresh();
            TestServer.await(() -> page.findViewById(R.id.tv_nothing).getVisibility() == View.VISIBLE);
            assertEquals(2, list(page).getCount());
        }
    }

    @Test
    public void theHistoryShownLoggedOutLoadsOnAPullAfterALogin() {
        TestServer.start();
        // Deleting every stored User leaves no one signed in when the screen opens.
        FinalDb.create(RuntimeEnvironment.getApplication()).deleteAll(User.class);
        InquiryActivity a = Robolectric.buildActivity(InquiryActivity.class).setup().get();
        ((ViewGroup) a.findViewById(R.id.tl_top)).getChildAt(2).performClick();
        // The buyer signs in only after the history tab was shown, and a pull must then load the
        // cancelled inquiry.
        inquiry(TestServer.signIn("13900000508"), "NEW", "cancelled", "雨刮");
        View history = page(a, HistoryFragment.class);
        ((PullToRefreshListView) history.findViewById(R.id.lv_inquiry)).pullDownToRefresh();
        TestServer.await(() -> rows(history).getCount() == 1);
    }
}
