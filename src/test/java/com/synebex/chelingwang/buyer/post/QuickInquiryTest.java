/*
 * Robolectric tests for the quick inquiry, where a buyer picks the car by VIN and then adds
 * catalogue parts instead of writing a free request. The helpers are used in a fixed order: fillIn
 * opens the fill-in screen for a VIN, addPart adds one part per call, order moves to the order
 * screen, and post submits it and checks the success toast. Robolectric only records the intents a
 * screen starts, so each next screen is built from that intent, and child results are handed back
 * by hand with receiveResult. Each test first signs in its own buyer through
 * ShortCutInquiryTest.buyer, and then reads the posted row through lastInquiry.
 */
package com.synebex.chelingwang.buyer.post;

import static com.synebex.chelingwang.TestServer.next;
import static com.synebex.chelingwang.buyer.post.ChooseCarTest.text;
import static com.synebex.chelingwang.buyer.post.ShortCutInquiryTest.buyer;
import static com.synebex.chelingwang.buyer.post.ShortCutInquiryTest.byVin;
import static com.synebex.chelingwang.buyer.post.ShortCutInquiryTest.lastInquiry;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.buyer.quick.PartListActivity;
import com.synebex.chelingwang.buyer.quick.QuickFillInActivity;
import com.synebex.chelingwang.buyer.quick.QuickIndexActivity;
import com.synebex.chelingwang.buyer.quick.QuickOrderActivity;
import com.synebex.chelingwang.buyer.quick.QuickSearchActivity;
import com.synebex.chelingwang.extra.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuickInquiryTest {

    /** The fill-in screen for the car of the VIN, from the quick index screen. */
    static QuickFillInActivity fillIn(Activity start, String vin) {
        // With a start screen, the index is whatever that screen last started, so the caller must
        // have tapped the quick entry already; with null, the index screen is built on its own.
        QuickIndexActivity index = start != null ? next(start, QuickIndexActivity.class)
                : Robolectric.buildActivity(QuickIndexActivity.class).setup().get();
        // byVin types the VIN, confirms the car dialog and returns the intent the index started,
        // so the fill-in receives the chosen car the way the app passes it.
        return Robolectric.buildActivity(QuickFillInActivity.class, byVin(index, vin)).setup().get();
    }

    /** Adds the part at the given row of the catalogue for a hot search term. */
    static void addPart(QuickFillInActivity fill, int hot, int row) {
        // The add tap only records an intent, so the search screen is built from that intent and
        // the same intent is reused at the end to return the result.
        fill.findViewById(R.id.tv_add).performClick();
        Intent toSearch = shadowOf(fill).getNextStartedActivity();
        QuickSearchActivity search = Robolectric.buildActivity(QuickSearchActivity.class, toSearch).setup().get();
        GridView terms = search.findViewById(R.id.gv_hot);
        // The hot terms load asynchronously and four are expected, so hot must be 0 to 3.
        TestServer.await(() -> terms.getAdapter().getCount() == 4);
        // Clicks the hot term at position hot; the view and id arguments are not needed for the
        // click.
        terms.performItemClick(null, hot, 0);
        Intent toList = shadowOf(search).getNextStartedActivity();
        PartListActivity list = Robolectric.buildActivity(PartListActivity.class, toList).setup().get();
        ListView parts = list.findViewById(R.id.lv_part);
        // Waits until position row exists; for example, row 1 needs at least two parts in the
        // list.
        TestServer.await(() -> parts.getAdapter().getCount() > row);
        shadowOf(parts).performItemClick(row);
        // Results go back innermost first: the list's pick reaches the search screen, and only
        // after that is the search screen's result read and passed to the fill-in.
        shadowOf(search).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(fill).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /**
     * Taps next on the fill-in and waits, because the order screen starts only after asynchronous
     * work.
     */
    static QuickOrderActivity order(QuickFillInActivity fill) {
        fill.findViewById(R.id.tv_next).performClick();
        // peek leaves the intent queued so next() can consume it.
        TestServer.await(() -> shadowOf(fill).peekNextStartedActivity() != null);
        QuickOrderActivity order = next(fill, QuickOrderActivity.class);
        // The address row becoming visible marks the address load as done; tapping next before
        // then would hit the empty-address check.
        TestServer.await(() -> order.findViewById(R.id.rl_address).getVisibility() == View.VISIBLE);
        return order;
    }

    /**
     * Taps next on the order screen, waits for it to finish, and checks the success toast and the
     * return to the main screen.
     */
    static void post(QuickOrderActivity order) {
        order.findViewById(R.id.tv_next).performClick();
        TestServer.await(order::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Joins the given keys of parts[i] with single spaces, in key order and with no leading space;
     * for example, part_name, quantity and preference_text give "后刹车片 1 拆车件".
     */
    static String part(JsonObject q, int i, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(sb.length() == 0 ? "" : " ").append(StubServer.str(q.getAsJsonArray("parts").get(i).getAsJsonObject(), key));
        }
        return sb.toString();
    }

    @Test
    public void postAnInquiryForUsedPartsFoundBySearch() {
        // Each test signs in a buyer with its own phone number, so each gets a separate user and
        // address row.
        buyer("13900000071");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This tap lets fillIn take the index screen that the main screen started.
        main.findViewById(R.id.tv_quick).performClick();
        QuickFillInActivity fill = fillIn(main, "LSVCH6A4XGN000003");
        // Hot term 0, row 1 is added first; the chosen list and the posted parts array both keep
        // that first part at index 0.
        addPart(fill, 0, 1);
        addPart(fill, 2, 0);
        ListView chosen = fill.findViewById(R.id.lv_part);
        // The chosen row renders the name and the count, here with one piece.
        assertEquals("后刹车片 x1", text(chosen.getAdapter().getView(0, null, chosen), R.id.tv_partname) + " "
                + text(chosen.getAdapter().getView(0, null, chosen), R.id.tv_num));
        QuickOrderActivity order = order(fill);
        // Choosing used parts hides the quality preference group; the posted part_type is then
        // OLD.
        order.findViewById(R.id.rb_old).performClick();
        assertEquals(View.GONE, order.findViewById(R.id.rg_preference).getVisibility());
        post(order);
        JsonObject q = lastInquiry();
        // Expected fields are part_type, VIN, model title (with its double space), series id and
        // the number of parts, which is 2 after two addPart calls.
        assertEquals("OLD LSVCH6A4XGN000003 上汽大众  2016款1.8TSI DSG 尊荣版 401 2", StubServer.str(q, "part_type") + " "
                + StubServer.str(q, "vin") + " " + StubServer.str(q, "model_title") + " " + StubServer.str(q, "series_id")
                + " " + q.getAsJsonArray("parts").size());
        assertEquals("后刹车片 1 拆车件", part(q, 0, "part_name", "quantity", "preference_text"));
        // The second part, added from hot term 2, row 0.
        assertEquals("左前大灯", part(q, 1, "part_name"));
    }

    @Test
    public void newPartsCarryTheQualityChosen() {
        buyer("13900000072");
        // No main screen here, so fillIn builds the index screen directly.
        QuickFillInActivity fill = fillIn(null, "LFV3A24G5G3000001");
        addPart(fill, 1, 0);
        QuickOrderActivity order = order(fill);
        // These two choices show up in the posted row as the part's preference CHP and its text,
        // and as the invoice type text.
        order.findViewById(R.id.rb_chp).performClick();
        order.findViewById(R.id.rb_spice).performClick();
        post(order);
        JsonObject q = lastInquiry();
        assertEquals("NEW 增值税发票 机油滤清器 CHP 同质件", StubServer.str(q, "part_type") + " " + StubServer.str(q, "invoice_type_text")
                + " " + part(q, 0, "part_name", "preference", "preference_text"));
    }

    @Test
    public void anInquiryNeedsPartsAndAnAddress() {
        JsonObject u = buyer("13900000073");
        QuickFillInActivity fill = fillIn(null, "LFV3A24G5G3000001");
        fill.findViewById(R.id.tv_next).performClick();
        TestServer.await(() -> "请添加配件".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(fill).getNextStartedActivity());
        addPart(fill, 3, 0);
        // Deletes this buyer's rows from the server's addresses table after a part is added, so
        // the order screen opens with no address.
        TestServer.start().table("addresses").removeIf(a -> StubServer.str(u, "id").equals(StubServer.str(a, "user_id")));
        fill.findViewById(R.id.tv_next).performClick();
        TestServer.await(() -> shadowOf(fill).peekNextStartedActivity() != null);
        QuickOrderActivity order = next(fill, QuickOrderActivity.class);
        order.findViewById(R.id.tv_next).performClick();
        assertEquals("收货地址不能为空", ShadowToast.getTextOfLatestToast());
    }
}
