/*
 * Runs one order end to end in Robolectric against a stub server, switching between seller and
 * buyer by rewriting the local User table. The helpers poll with TestServer.await until views fill
 * from server replies, follow each started activity by building it from its intent, and read row
 * text from list adapters. The steps follow the order's life: quick inquiry, seller quote, buyer
 * choice, wallet payment, delivery and receipt. Each step relies on server rows the one before
 * wrote, so their order matters.
 */
package com.synebex.chelingwang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryActivity;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryDetailActivity;
import com.synebex.chelingwang.buyer.purchase.activity.PayActivity;
import com.synebex.chelingwang.buyer.purchase.activity.PurchaseActivity;
import com.synebex.chelingwang.buyer.purchase.activity.PurchaseDetailActivity;
import com.synebex.chelingwang.buyer.quick.PartListActivity;
import com.synebex.chelingwang.buyer.quick.QuickFillInActivity;
import com.synebex.chelingwang.buyer.quick.QuickIndexActivity;
import com.synebex.chelingwang.buyer.quick.QuickOrderActivity;
import com.synebex.chelingwang.buyer.quick.QuickSearchActivity;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDetailActivity;
import com.synebex.chelingwang.seller.quote.fragement.QuoteFragment;
import com.synebex.chelingwang.seller.quote.fragement.QuoteInfoFragment;
import com.synebex.chelingwang.seller.sales.activity.DeliverActivity;
import com.synebex.chelingwang.seller.sales.fragment.SalesInfoFragment;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

import stubserver.StubServer;

/** One inquiry through every area: posted, quoted, chosen, paid, delivered and received. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    /** Makes the server user the signed-in one, as a login leaves it. */
    static void as(JsonObject u) {
        // Clearing the table first leaves exactly one User row, the one saved here.
        FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication());
        db.deleteAll(User.class);
        db.save(new Gson().fromJson(u, User.class));
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits for a start, since it may follow an asynchronous reply.
        TestServer.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each started activity is followed once.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen loads as the app would open it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ListView list(Fragment page) {
        // Null until the fragment has a view, so await callers can poll without null checks;
        // getRefreshableView is the ListView inside the pull-to-refresh wrapper.
        return page == null || page.getView() == null ? null : ((PullToRefreshListView) page.getView().findViewById(R.id.lv_inquiry)).getRefreshableView();
    }

    /** The fragment of the type on the home screen, once shown. */
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        // An array holder, so the lambda can write the result.
        Object[] found = new Object[1];
        TestServer.await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Keeps the last match among top-level fragments; one without a view is skipped.
                found[0] = type.isInstance(f) && f.getView() != null ? f : found[0];
                // the seller tab's pages are its own children
                for (Fragment g : f == null || f.getChildFragmentManager().getFragments() == null ? new Fragment[0]
                        : f.getChildFragmentManager().getFragments().toArray(new Fragment[0])) {
                    found[0] = type.isInstance(g) && g.getView() != null ? g : found[0];
                }
            }
            // Polls until some matching fragment has a view.
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The text of the view with the id in the list's row (the first one found, nested lists included). */
    static String text(ListView list, int row, int id) {
        View v = list.getAdapter().getView(row, null, list);
        // When the row lacks the id but holds a lv_part list, the lookup recurses into that list's
        // first row.
        ListView nested = v.findViewById(id) == null ? (ListView) v.findViewById(R.id.lv_part) : null;
        return nested != null ? text(nested, 0, id) : ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The list of a pager's page once it shows the rows (with its header and footer). */
    static ListView tab(Supplier<Fragment> page, int rows) {
        // The list counts a header and a footer, so one data row gives a count of 3.
        TestServer.await(() -> list(page.get()) != null && list(page.get()).getCount() == rows + 2);
        return list(page.get());
    }

    @Test
    public void anInquiryIsQuotedChosenPaidDeliveredAndReceived() {
        StubServer s = TestServer.start();
        JsonObject seller = TestServer.signIn("13900000991");
        JsonObject buyer = TestServer.signIn("13900000990");
        // The buyer's balance of 500 and pay password are used at the payment step.
        buyer.addProperty("money", "500");
        buyer.addProperty("pay_password", "123456");
        // A default address for the buyer, so the order screen can show rl_address.
        s.insert("addresses", new Gson().fromJson("{name:'张三',mobile:'13900000990',province:'广东省',city:'深圳市',"
                + "district:'南山区',address:'科技园1号',is_default:'true',user_id:'" + StubServer.str(buyer, "id") + "'}", JsonObject.class));

        // the buyer posts a quick inquiry for one part found by search
        as(buyer);
        QuickIndexActivity index = Robolectric.buildActivity(QuickIndexActivity.class).setup().get();
        ((EditText) index.findViewById(R.id.et_vin)).setText("LFV3A24G5G3000001");
        index.findViewById(R.id.tv_search).performClick();
        // The search opens a dialog, and confirming it leads to the fill-in screen.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        QuickFillInActivity fill = next(index, QuickFillInActivity.class);
        fill.findViewById(R.id.tv_add).performClick();
        // The search screen is built from this same intent, so its result can be handed back to
        // fill below.
        Intent toSearch = shadowOf(fill).getNextStartedActivity();
        QuickSearchActivity search = Robolectric.buildActivity(QuickSearchActivity.class, toSearch).setup().get();
        GridView terms = search.findViewById(R.id.gv_hot);
        // The hot-terms grid fills from the server with four terms; position 1 is picked.
        TestServer.await(() -> terms.getAdapter().getCount() == 4);
        terms.performItemClick(null, 1, 0);
        PartListActivity parts = next(search, PartListActivity.class);
        ListView partList = parts.findViewById(R.id.lv_part);
        TestServer.await(() -> partList.getAdapter().getCount() > 0);
        shadowOf(partList).performItemClick(0);
        // The activities are built separately, so each result is handed back by hand: part list to
        // search, then search to fill-in.
        shadowOf(search).receiveResult(parts.getIntent(), shadowOf(parts).getResultCode(), shadowOf(parts).getResultIntent());
        shadowOf(fill).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        fill.findViewById(R.id.tv_next).performClick();
        QuickOrderActivity order = next(fill, QuickOrderActivity.class);
        TestServer.await(() -> order.findViewById(R.id.rl_address).getVisibility() == View.VISIBLE);
        order.findViewById(R.id.tv_next).performClick();
        // The order screen finishing marks the inquiry as posted.
        TestServer.await(order::isFinishing);

        // the seller picks it up among the opportunities, finds it pending and quotes it
        as(seller);
        MainActivity hall = next(order, MainActivity.class);
        hall.findViewById(R.id.tv_quote).performClick();
        // The quote tab's pager; rb_opport and page 1 show the opportunities.
        ViewPager pager = (ViewPager) shown(hall, QuoteFragment.class).getView().findViewById(R.id.vp);
        hall.findViewById(R.id.rb_opport).performClick();
        pager.setCurrentItem(1);
        // instantiateItem hands back the pager's fragment for page 1.
        Fragment chances = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        TestServer.await(() -> chances.getView() != null
                && ((GridView) chances.getView().findViewById(R.id.gv_img)).getAdapter().getCount() > 0);
        Adapter cells = ((GridView) chances.getView().findViewById(R.id.gv_img)).getAdapter();
        // tv_add in the first cell takes the inquiry; the quote screen it opens is closed at once.
        cells.getView(0, null, null).findViewById(R.id.tv_add).performClick();
        next(hall, QuoteDetailActivity.class).finish();
        // A fresh home screen with "seller" and "item" 3, to reach the quote lists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("seller", true).putExtra("item", 3)).setup().get();
        ViewPager quotes = (ViewPager) shown(main, QuoteInfoFragment.class).getView().findViewById(R.id.vp);
        Fragment pending = (Fragment) quotes.getAdapter().instantiateItem(quotes, 0);
        // One pending row, read at index 1 because index 0 is the header.
        ListView pendingList = tab(() -> pending, 1);
        assertEquals("机油滤清器", text(pendingList, 1, R.id.tv_partname));
        shadowOf(pendingList).performItemClick(1);
        QuoteDetailActivity quote = next(main, QuoteDetailActivity.class);
        LinearLayout lines = (LinearLayout) quote.findViewById(R.id.ll_part);
        // One price line for the one part.
        TestServer.await(() -> lines.getChildCount() == 1);
        ((EditText) lines.getChildAt(0).findViewById(R.id.et_price)).setText("80");
        quote.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(quote::isFinishing);

        // the buyer sees the offer in the inquiry detail and chooses it
        as(buyer);
        InquiryActivity sheet = Robolectric.buildActivity(InquiryActivity.class).setup().get();
        // The first fragment holds the open inquiries.
        ListView open = list(sheet.getSupportFragmentManager().getFragments().get(0));
        TestServer.await(() -> ((HeaderViewListAdapter) open.getAdapter()).getWrappedAdapter().getCount() == 1);
        // Position 1, since the header takes position 0.
        open.performItemClick(null, 1, 1);
        InquiryDetailActivity detail = next(sheet, InquiryDetailActivity.class);
        ListView detailParts = detail.findViewById(R.id.lv_parts);
        // Clicking the part shows its offers.
        detailParts.performItemClick(null, 0, 0);
        ListView offers = detailParts.getAdapter().getView(0, null, detailParts).findViewById(R.id.list_view_products);
        // The seller's offer shows its price of 80 with two decimals.
        assertEquals("用户13900000991 ¥80.00", text(offers, 0, R.id.tv_name) + " " + text(offers, 0, R.id.tv_price));
        offers.getAdapter().getView(0, null, offers).findViewById(R.id.cb_offer).performClick();
        // The choose click places the order asynchronously, so the order is looked up on the
        // server by buyer id.
        Supplier<JsonObject> placed = () -> s.table("orders").stream()
                .filter(o -> StubServer.str(buyer, "id").equals(StubServer.str(o, "buyer_id"))).findFirst().orElse(null);
        TestServer.await(() -> placed.get() != null);

        // it waits in the buyer's to-pay list and is paid from the wallet
        PurchaseActivity purchases = Robolectric.buildActivity(PurchaseActivity.class, new Intent().putExtra("item", 0)).setup().get();
        // Fragment tags of the form "android:switcher:<pager id>:<index>" find page 0, the to-pay
        // list.
        ListView toPay = tab(() -> purchases.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":0"), 1);
        shadowOf(toPay).performItemClick(1);
        PurchaseDetailActivity bill = next(purchases, PurchaseDetailActivity.class);
        TestServer.await(() -> bill.findViewById(R.id.tv_confirm).isShown());
        bill.findViewById(R.id.tv_confirm).performClick();
        PayActivity pay = next(bill, PayActivity.class);
        pay.findViewById(R.id.rl_bankcard).performClick();
        pay.findViewById(R.id.ll_yue).performClick();
        // Confirming opens the password dialog, filled with the buyer's pay password.
        pay.findViewById(R.id.tv_confirm).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.et_pwd)).setText("123456");
        password.findViewById(R.id.tv_confirm).performClick();
        TestServer.await(pay::isFinishing);
        // A balance of 500 less the 80 order leaves "420.00", and the pay screen goes on to the
        // purchase list.
        assertEquals("420.00 " + PurchaseActivity.class.getName(), StubServer.str(buyer, "money") + " "
                + shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        // the seller delivers it
        as(seller);
        MainActivity sales = Robolectric.buildActivity(MainActivity.class).setup().get();
        sales.findViewById(R.id.tv_seller).performClick();
        // rb_pur only appears once the seller side has loaded.
        TestServer.await(() -> sales.findViewById(R.id.rb_pur) != null);
        sales.findViewById(R.id.rb_pur).performClick();
        SalesInfoFragment salesInfo = shown(sales, SalesInfoFragment.class);
        ((android.view.ViewGroup) salesInfo.getView().findViewById(R.id.tl_top)).getChildAt(1).performClick();
        ListView toShip = tab(() -> salesInfo.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":1"), 1);
        assertEquals("¥80.00 机油滤清器", text(toShip, 1, R.id.tv_price) + " " + text(toShip, 1, R.id.tv_partname));
        // tv_change in the row opens the delivery screen.
        toShip.getAdapter().getView(1, null, toShip).findViewById(R.id.tv_change).performClick();
        DeliverActivity deliver = next(sales, DeliverActivity.class);
        ((EditText) deliver.findViewById(R.id.et_companyname)).setText("顺丰");
        ((EditText) deliver.findViewById(R.id.et_wuliudanhao)).setText("SF2001");
        deliver.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(deliver::isFinishing);

        // the buyer confirms receipt on the to-receive list
        as(buyer);
        // model is a static field, reset before the buyer screens are built in the same process.
        MainActivity.model = 0;
        PurchaseActivity received = Robolectric.buildActivity(PurchaseActivity.class, new Intent().putExtra("item", 2)).setup().get();
        ListView toReceive = tab(() -> received.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":2"), 1);
        toReceive.getAdapter().getView(1, null, toReceive).findViewById(R.id.tv_change).performClick();
        // Confirms receipt in the alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A count of 2 is header and footer only: the received order has left the list.
        TestServer.await(() -> toReceive.getCount() == 2);
        JsonObject done = placed.get();
        // After receipt the order is in status to_comment, with the delivery's waybill and an
        // amount of 80.00.
        assertEquals("to_comment SF2001 80.00", StubServer.str(done, "status") + " "
                + StubServer.str(done.getAsJsonObject("delivery"), "waybill_no") + " " + StubServer.str(done, "amount"));
    }
}
