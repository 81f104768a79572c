/*
 * Holds the helpers that the quote tests share, plus tests of the seller's quote list tabs. The
 * helpers seed inquiries straight into the StubServer tables and call the server over HTTP as the
 * seller to pick up or price an offer. Other helpers open MainActivity on the quotes page and
 * reach into its pager, tab badges and pull-to-refresh lists. The tests cover quoting a pending
 * inquiry, validation and network errors, revising a quoted offer, the read-only won offer and the
 * history tab. A further test pulls on all four tabs while the server fails or refuses the token.
 * Every helper starts or reuses the TestServer, so tests can call them in any order after signing
 * in.
 */
package com.synebex.chelingwang.seller.quote;

import static com.synebex.chelingwang.TestServer.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDetailActivity;
import com.synebex.chelingwang.seller.quote.fragement.QuoteInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuoteListTest {

    /** A buyer's open inquiry as CarRoutes posts it, one part per name (quantity 2). */
    static JsonObject inquiry(String type, String area, String... partNames) {
        // The series id is derived from the type, for example "sNEW" for a NEW inquiry.
        return inquiryOf(type, area, "s" + type, partNames);
    }

    /**
     * Each part gets quantity "2", so every offer total in these tests is twice the sum of its
     * unit prices.
     */
    static JsonObject inquiryOf(String type, String area, String series, String... partNames) {
        // TestServer.start is also used to fetch the running server here; its newId gives both the
        // inquiry number and each part's id.
        StubServer s = TestServer.start();
        JsonObject q = new JsonObject();
        q.addProperty("inquiry_no", "NO" + s.newId());
        q.addProperty("buyer_name", "买家");
        q.addProperty("model_title", "奥迪A4L " + type);
        q.addProperty("series_id", series);
        q.addProperty("brand_logo", "audi.png");
        q.addProperty("part_type", type);
        q.addProperty("part_type_text", type);
        q.addProperty("description", "左前大灯");
        q.addProperty("address_area", area);
        q.addProperty("expire_time", "2099-01-01 10:00:00");
        q.addProperty("status", "inquiring");
        q.add("pictures", new JsonArray());
        JsonArray parts = new JsonArray();
        for (String name : partNames) {
            JsonObject p = new JsonObject();
            p.addProperty("id", s.newId());
            p.addProperty("part_name", name);
            p.addProperty("quantity", "2");
            p.addProperty("preference", "CRT");
            p.addProperty("preference_text", "原厂件");
            parts.add(p);
        }
        q.add("parts", parts);
        // The record that insert returns carries the server-assigned "id" that pick posts as
        // inquiry_id.
        return s.insert("inquiries", q);
    }

    /** A form POST to the server stand-in as the seller; the reply. */
    static org.json.JSONObject post(JsonObject seller, String path, String... params) throws Exception {
        // Every call authenticates with the seller's full phone and current token, so a test that
        // overwrites "token" on the seller object makes later posts be refused.
        FormEncodingBuilder form = new FormEncodingBuilder().add("phone", StubServer.str(seller, "phone_full"))
                .add("token", StubServer.str(seller, "token"));
        // Params are read as name/value pairs; an odd count runs past the array at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        // The server base URL comes from the "chelingwang.server" system property, and the call
        // runs synchronously on the test thread.
        Request request = new Request.Builder().url(System.getProperty("chelingwang.server") + path).post(form.build()).build();
        return new org.json.JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** The seller picks the inquiry up (as the opportunities page does): the offer's id. */
    static String pick(JsonObject seller, JsonObject inquiry) throws Exception {
        // The reply's data.offer_id is the id that offer() later looks up.
        return post(seller, "/promotions", "inquiry_id", StubServer.str(inquiry, "id")).getJSONObject("data").getString("offer_id");
    }

    /** Picks the inquiry up and quotes its first part at the price: the offer. */
    static JsonObject quoted(JsonObject seller, JsonObject inquiry, String price) throws Exception {
        String id = pick(seller, inquiry);
        // Only the first line of the offer is priced, which is the first part name passed to
        // inquiry.
        String line = StubServer.str(offer(id).getAsJsonArray("parts").get(0).getAsJsonObject(), "id");
        // Parts are sent as a JSON array string of id and offered_price; a single part at "100"
        // gives an amount of 200.
        post(seller, "/seller/offers/" + id, "parts", "[{\"id\":\"" + line + "\",\"offered_price\":\"" + price + "\"}]");
        return offer(id);
    }

    static JsonObject offer(String id) {
        StubServer s = TestServer.start();
        // A picked offer can sit in either the "offers" or the "picked_offers" table, so both are
        // searched, "offers" first; the result is null if neither has it.
        return s.find("offers", id) != null ? s.find("offers", id) : s.find("picked_offers", id);
    }

    /** The quotes page of the home screen's seller tab (its tabs and pager). */
    static View quotes() {
        // MainActivity is opened with the "seller" and "item" extras, and the quotes fragment is
        // then found by polling rather than by tapping through the UI.
        Intent intent = new Intent().putExtra("seller", true).putExtra("item", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Fragment[] found = new Fragment[1];
        TestServer.await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                for (Fragment g : f.getChildFragmentManager().getFragments()) {
                    // Only fragments nested one level under a top-level fragment are searched; a
                    // match needs a view, and an earlier match is kept when a later fragment does
                    // not qualify.
                    found[0] = g instanceof QuoteInfoFragment && g.getView() != null ? g : found[0];
                }
            }
            // Waiting stops only once the found fragment's view contains the pager, so the pages
            // can be reached right away.
            return found[0] != null && found[0].getView().findViewById(R.id.vp) != null;
        });
        return found[0].getView();
    }

    static Fragment page(View quotes, int i) {
        return page((ViewPager) quotes.findViewById(R.id.vp), i);
    }

    static Fragment page(ViewPager pager, int i) {
        pager.setCurrentItem(i);
        // After setCurrentItem the adapter returns the fragment already made for that position
        // rather than a new one, and the wait below covers its view being created.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
        TestServer.await(() -> page.getView() != null);
        return page;
    }

    static TextView badge(View quotes, int i) {
        // In each tab of tl_top, child 1 is the count badge.
        return (TextView) ((ViewGroup) ((ViewGroup) quotes.findViewById(R.id.tl_top)).getChildAt(i)).getChildAt(1);
    }

    static Adapter rows(Fragment page) {
        ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.lv_inquiry)).getRefreshableView();
        // The pull-to-refresh list wraps its data in a HeaderViewListAdapter, and unwrapping it
        // gives counts and positions of data rows only.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for the detail's parts and types one price per part. */
    static void price(Activity detail, String... prices) {
        LinearLayout parts = (LinearLayout) detail.findViewById(R.id.ll_part);
        // The detail builds one row per part only after its load; waiting for exactly
        // prices.length rows also checks the part count.
        TestServer.await(() -> parts.getChildCount() == prices.length);
        // An empty string leaves that part's price blank, which the submit validation rejects.
        for (int i = 0; i < prices.length; i++) {
            ((EditText) parts.getChildAt(i).findViewById(R.id.et_price)).setText(prices[i]);
        }
    }

    @Test
    public void pendingInquiryIsQuotedFromTheSellerTab() throws Exception {
        JsonObject seller = TestServer.signIn("13900000801");
        // Two parts are used so that one can be left unpriced.
        String id = pick(seller, inquiry("NEW", "广东广州", "大灯", "刹车片"));
        View quotes = quotes();
        Fragment pending = page(quotes, 0);
        TestServer.await(() -> rows(pending).getCount() == 1);
        // The pending tab's badge shows the one picked inquiry and is visible.
        assertEquals("1", badge(quotes, 0).getText().toString());
        assertEquals(View.VISIBLE, badge(quotes, 0).getVisibility());
        View row = rows(pending).getView(0, null, null);
        assertEquals("待报价", text(row, R.id.tv_offered));

        ListView list = ((PullToRefreshListView) pending.getView().findViewById(R.id.lv_inquiry)).getRefreshableView();
        // Position 0 is the header, so the first row is item 1.
        shadowOf(list).performItemClick(1);
        QuoteDetailActivity detail = next(pending.getActivity(), QuoteDetailActivity.class);
        price(detail, "100", "");
        detail.findViewById(R.id.tv_comfirm).performClick();
        // The validation toast ("请填写刹车片的报价", fill in the quote for the brake pads) names the
        // unpriced part.
        TestServer.await(() -> "请填写刹车片的报价".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        price(detail, "100", "25.5");
        // With both parts priced, the offline submit shows the network toast and the detail stays
        // open, so the same screen is submitted again once the server is back.
        TestServer.offline();
        detail.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.start();
        detail.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(detail::isFinishing);
        JsonObject offer = offer(id);
        assertEquals("offered", StubServer.str(offer, "status"));
        // The amount is 2 × 100 + 2 × 25.5 = 251.00, each quantity being 2.
        assertEquals("251.00", StubServer.str(offer, "amount"));
        assertEquals("25.50", StubServer.str(offer.getAsJsonArray("parts").get(1).getAsJsonObject(), "offered_price"));
    }

    @Test
    public void quotedOfferIsRevisedWonOfferIsReadOnlyLostOneIsHistory() throws Exception {
        JsonObject seller = TestServer.signIn("13900000802");
        JsonObject offered = quoted(seller, inquiry("NEW", "北京东城区", "大灯"), "100");
        JsonObject won = quoted(seller, inquiry("NEW", "北京东城区", "水箱"), "50");
        // Flagging the part as bidding is what moves this offer to the won tab (index 2).
        won.getAsJsonArray("parts").get(0).getAsJsonObject().addProperty("bidding", true);
        JsonObject lost = inquiry("OLD", "北京东城区", "后视镜");
        quoted(seller, lost, "30");
        // The inquiry is cancelled after it was quoted, which puts its offer on the history tab
        // (index 3).
        lost.addProperty("status", "cancelled");
        View quotes = quotes();
        // The won tab's badge counts the one won offer.
        TestServer.await(() -> "1".equals(badge(quotes, 2).getText().toString()));

        Fragment has = page(quotes, 1);
        TestServer.await(() -> rows(has).getCount() == 1);
        // The quoted tab shows the line total 100 × 2 as "200.0".
        assertEquals("200.0", text(rows(has).getView(0, null, null), R.id.tv_price));
        shadowOf(((PullToRefreshListView) has.getView().findViewById(R.id.lv_inquiry)).getRefreshableView()).performItemClick(1);
        QuoteDetailActivity revise = next(has.getActivity(), QuoteDetailActivity.class);
        // An offer that is already quoted opens with the confirm button reading "修改报价" (revise
        // quote).
        assertEquals("修改报价", text(revise.getWindow().getDecorView(), R.id.tv_comfirm));
        price(revise, "120");
        revise.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(revise::isFinishing);
        // The revised price 120 × 2 gives "240.00", read from the same offer object that was
        // fetched before the revision.
        assertEquals("240.00", StubServer.str(offered, "amount"));

        Fragment bidden = page(quotes, 2);
        TestServer.await(() -> rows(bidden).getCount() == 1);
        assertEquals("已中标", text(rows(bidden).getView(0, null, null), R.id.tv_offered));
        shadowOf(((PullToRefreshListView) bidden.getView().findViewById(R.id.lv_inquiry)).getRefreshableView()).performItemClick(1);
        QuoteDetailActivity read = next(bidden.getActivity(), QuoteDetailActivity.class);
        LinearLayout parts = (LinearLayout) read.findViewById(R.id.ll_part);
        TestServer.await(() -> parts.getChildCount() == 1);
        // For a won offer the price field is disabled and confirm is hidden, so it cannot be
        // re-quoted.
        assertFalse(parts.getChildAt(0).findViewById(R.id.et_price).isEnabled());
        assertEquals(View.GONE, read.findViewById(R.id.tv_comfirm).getVisibility());

        Fragment history = page(quotes, 3);
        TestServer.await(() -> rows(history).getCount() == 1);
        // The cancelled inquiry's offer is listed as "未中标" (not won).
        assertEquals("未中标", text(rows(history).getView(0, null, null), R.id.tv_offered));
    }

    @Test
    public void listsServeASellerWhoSignsInLaterAndEndEachPullThatFailsOrIsRefused() throws Exception {
        View quotes = quotes();
        ((ViewPager) quotes.findViewById(R.id.vp)).setOffscreenPageLimit(3);
        // The pages are created before anyone signs in, so the pulls below check that a later
        // sign-in is served.
        Fragment[] pages = {page(quotes, 0), page(quotes, 1), page(quotes, 2), page(quotes, 3)};
        JsonObject seller = TestServer.signIn("13900000806");
        pick(seller, inquiry("NEW", "北京东城区", "大灯"));
        // The data is seeded so that each of the four tabs should hold exactly one row.
        quoted(seller, inquiry("NEW", "北京东城区", "水箱"), "50");
        quoted(seller, inquiry("NEW", "北京东城区", "车门"), "60").getAsJsonArray("parts").get(0).getAsJsonObject().addProperty("bidding", true);
        JsonObject lost = inquiry("OLD", "北京东城区", "后视镜");
        quoted(seller, lost, "30");
        lost.addProperty("status", "cancelled");
        String token = StubServer.str(seller, "token");
        for (Fragment page : pages) {
            PullToRefreshListView lv = (PullToRefreshListView) page.getView().findViewById(R.id.lv_inquiry);
            // Adapter position 0 is the header TextView whose text returns to "下拉刷新" (pull down to
            // refresh) once a pull ends.
            TextView header = (TextView) lv.getRefreshableView().getAdapter().getView(0, null, null);
            lv.pullDownToRefresh();
            TestServer.await(() -> rows(page).getCount() == 1);
            TestServer.offline();
            lv.pullDownToRefresh();
            // A pull that fails leaves only the list's two wrapper views and no data rows.
            assertEquals(2, lv.getRefreshableView().getCount());
            TestServer.await(() -> "下拉刷新".equals(header.getText().toString()));
            assertEquals("您的网络有问题", ShadowToast.getTextOfLatestToast());
            TestServer.start();
            // An overwritten token makes the server refuse the pull, which must end with "请先登录"
            // (please sign in first); the real token is put back for the next page.
            seller.addProperty("token", "expired");
            lv.pullDownToRefresh();
            TestServer.await(() -> "下拉刷新".equals(header.getText().toString()));
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
            seller.addProperty("token", token);
        }
    }
}
