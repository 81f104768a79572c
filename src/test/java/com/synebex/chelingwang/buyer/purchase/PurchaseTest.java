/*
 * Robolectric tests for the buyer's purchases screen, whose tabs 0 to 4 list orders with status
 * to_pay, to_deliver, to_receive, to_comment and histories. Orders are rows in the stub server's
 * "orders" table. Tests change them directly, for example the status, or read them back after the
 * app acts, which covers paying from the wallet or by WeChat, confirming receipt, commenting,
 * contacting the seller, and reloading lists. Each pull-to-refresh list adds one header and one
 * footer, so a tab showing n orders has a count of n+2 and order r sits at adapter position r+1.
 * Helpers find a tab's page through its pager tag and open details from the first row.
 */
package com.synebex.chelingwang.buyer.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.buyer.purchase.activity.PayActivity;
import com.synebex.chelingwang.buyer.purchase.activity.PurchaseActivity;
import com.synebex.chelingwang.buyer.purchase.activity.PurchaseDetailActivity;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.rong.bean.Friend;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** The buyer's order in the given state, as InquiryRoutes makes them (the seller "甲汽配"). */
    static JsonObject order(JsonObject buyer, String status, String model) {
        // Each call inserts a new seller user and one order for that seller, at amount 200.00 with
        // one part.
        StubServer s = TestServer.start();
        JsonObject seller = s.insert("users", new Gson().fromJson("{show_name:'甲汽配',avatar:'a.png'}", JsonObject.class));
        JsonObject o = new Gson().fromJson("{part_type:'NEW',amount:'200.00',amount_text:'¥200.00',buyer_commented:'0',"
                + "seller_commented:'0',comments:[],order_no:'20240501',address:'张三 13800000000 北京市朝阳区',"
                + "parts:[{part_name:'刹车片',quantity:'2',picture:'p1'}]}", JsonObject.class);
        // The seller's id comes from the stored row, and contact tests expect it as the chat
        // target.
        o.addProperty("seller_id", StubServer.str(seller, "id"));
        o.addProperty("seller_name", "甲汽配");
        o.addProperty("buyer_id", StubServer.str(buyer, "id"));
        o.addProperty("model_title", model);
        o.addProperty("status", status);
        // status_text repeats the raw status.
        o.addProperty("status_text", status);
        // Returns the stored order, which tests read later to see what the app changed on the
        // server.
        return s.insert("orders", o);
    }

    static ListView list(Fragment page) {
        // Returns null while the page or its view does not exist yet, so waits can keep polling.
        return page == null || page.getView() == null ? null
                : ((PullToRefreshListView) page.getView().findViewById(R.id.lv_inquiry)).getRefreshableView();
    }

    static ListView list(Fragment purchases, int tab) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this finds tab number tab.
        return list(purchases.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + tab));
    }

    static ListView list(PurchaseActivity a, int tab) {
        return list(a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":" + tab));
    }

    /** The stand-alone purchases screen on the given tab, once its list shows the given rows. */
    static ListView open(int tab, int rows) {
        // The "item" extra picks the starting tab; the wait adds 2 for the header and footer, so
        // open(2, 2) waits for a count of 4.
        PurchaseActivity a = Robolectric.buildActivity(PurchaseActivity.class, new Intent().putExtra("item", tab)).setup().get();
        TestServer.await(() -> list(a, tab) != null && list(a, tab).getCount() == rows + 2);
        return list(a, tab);
    }

    static View row(ListView list, int row) {
        return list.getAdapter().getView(row + 1, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String badge(View tabs, int tab) {
        // Each tab's second child is its badge; a hidden badge counts as empty text.
        TextView badge = (TextView) ((ViewGroup) ((ViewGroup) tabs).getChildAt(tab)).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** Starts the screen the activity last started, with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the last started intent, checks its target class and builds that screen from
        // it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the first row of the list and opens the order detail it starts, once it is fetched. */
    static PurchaseDetailActivity detail(ListView list, String from) {
        // Adapter position 1 is the first order row, after the header.
        shadowOf(list).performItemClick(1);
        Activity host = (Activity) list.getContext();
        // peek leaves the intent queued for next(); the "from" extra tells the detail screen which
        // list opened it.
        assertEquals(from, shadowOf(host).peekNextStartedActivity().getStringExtra("from"));
        PurchaseDetailActivity d = next(host, PurchaseDetailActivity.class);
        // The order number shows once the detail has loaded.
        TestServer.await(() -> text(d, R.id.tv_order_no).equals("订单号：20240501"));
        return d;
    }

    /** Points the app at a closed port, so that every request fails. */
    static void awaitToast(String text) {
        // Polls until the latest toast equals the given text.
        TestServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void payWithPassword(PayActivity pay, String password) {
        // Opens the method choice, picks the wallet, confirms, then enters the password in the
        // dialog that appears.
        pay.findViewById(R.id.rl_bankcard).performClick();
        pay.findViewById(R.id.ll_yue).performClick();
        pay.findViewById(R.id.tv_confirm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pwd)).setText(password);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    @Test
    public void buyerTabListsTheOrdersToPayWithTheTabBadges() {
        JsonObject buyer = TestServer.signIn("13900000701");
        // One order per status with two to_receive orders, so tab 2 holds two rows.
        order(buyer, "to_pay", "奥迪A4L");
        order(buyer, "to_deliver", "宝马3系");
        order(buyer, "to_receive", "雅阁");
        order(buyer, "to_receive", "思域");
        order(buyer, "to_comment", "凯美瑞");
        order(buyer, "histories", "奥迪Q5");
        Intent intent = new Intent().putExtra("buyer", true).putExtra("item", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Fragment[] purchases = new Fragment[1];
        // The purchases page is a child fragment of one of the main screen's fragments, so every
        // nested fragment is searched until the pay list has one row, a count of 3.
        TestServer.await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    purchases[0] = page instanceof PurchaseFragment ? page : purchases[0];
                }
            }
            ListView pay = purchases[0] == null ? null : list(purchases[0], 0);
            return pay != null && pay.getCount() == 3;
        });
        View page = purchases[0].getView();
        View row = row(list(purchases[0], 0), 0);
        assertEquals("奥迪A4L ¥200.00 去支付", text(row, R.id.tv_carName) + " " + text(row, R.id.tv_price) + " " + text(row, R.id.tv_change));
        View tabs = page.findViewById(R.id.tl_top);
        // Expected badges are 1 on to_pay, none on to_deliver, 2 on to_receive and 1 on
        // to_comment.
        assertEquals("1||2|1", badge(tabs, 0) + "|" + badge(tabs, 1) + "|" + badge(tabs, 2) + "|" + badge(tabs, 3));

        ((ViewGroup) tabs).getChildAt(4).performClick();
        TestServer.await(() -> {
            ListView history = list(purchases[0], 4);
            // The histories tab shows its one order.
            return history != null && history.getCount() == 3 && text(row(history, 0), R.id.tv_carName).equals("奥迪Q5");
        });
    }

    @Test
    public void payFromTheWalletWithThePaymentPassword() {
        JsonObject buyer = TestServer.signIn("13900000711");
        // A balance of 500 and a payment password are set on the server's user row before paying.
        buyer.addProperty("money", "500");
        buyer.addProperty("pay_password", "123456");
        JsonObject o = order(buyer, "to_pay", "奥迪A4L");
        PurchaseDetailActivity detail = detail(open(0, 1), "pay");
        assertEquals("去支付", text(detail, R.id.tv_confirm));
        detail.findViewById(R.id.tv_confirm).performClick();
        Intent payIntent = shadowOf(detail).peekNextStartedActivity();
        assertEquals("¥200.00 " + StubServer.str(o, "id"), payIntent.getStringExtra("price") + " " + payIntent.getStringExtra("id"));
        PayActivity pay = next(detail, PayActivity.class);

        payWithPassword(pay, "654321");
        TestServer.await(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the order unpaid.
        assertEquals("to_pay", StubServer.str(o, "status"));

        payWithPassword(pay, "123456");
        TestServer.await(pay::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // 500 minus the 200.00 order leaves 300.00, and the order moves to to_deliver.
        assertEquals("to_deliver 300.00", StubServer.str(o, "status") + " " + StubServer.str(buyer, "money"));
        // The locally stored user is refreshed with the new balance text and the same token.
        User user = FinalDb.create(RuntimeEnvironment.getApplication()).findAll(User.class).get(0);
        assertEquals("¥300.00 " + StubServer.str(buyer, "token"), user.getMoney_text() + " " + user.getToken());
        Intent purchases = shadowOf(pay).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchases.getComponent().getClassName());
        // it opens on "待发货", where the paid order now is
        assertEquals(1, purchases.getIntExtra("item", 0));
        // A successful result from the pay screen closes the detail.
        shadowOf(detail).receiveResult(payIntent, Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void payWithoutAMethodByWeChatOrBeyondTheBalanceLeavesTheOrderUnpaid() {
        JsonObject buyer = TestServer.signIn("13900000721");
        buyer.addProperty("pay_password", "123456");
        JsonObject o = order(buyer, "to_pay", "奥迪A4L");
        Intent intent = new Intent().putExtra("price", "¥200.00").putExtra("id", StubServer.str(o, "id"));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // With no method chosen, confirm only shows a toast.
        pay.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());

        pay.findViewById(R.id.rl_bankcard).performClick();
        pay.findViewById(R.id.ll_wechat).performClick();
        pay.findViewById(R.id.tv_confirm).performClick();
        // The bank label shows the WeChat choice, but confirm stops until the WeChat package is
        // installed.
        assertEquals("微信支付 请先安装微信", text(pay, R.id.tv_bankname) + " " + ShadowToast.getTextOfLatestToast());
        // with WeChat there, the prepay order goes to WeChat's stand-in, which answers unpaid
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(pay.getPackageManager()).installPackage(weChat);
        // Offline, the prepay request fails with the network toast, and its progress dialog must
        // be closed.
        TestServer.offline();
        pay.findViewById(R.id.tv_confirm).performClick();
        awaitToast("您的网络有问题");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TestServer.start();
        pay.findViewById(R.id.tv_confirm).performClick();
        // Online, the server records a prepay id on the order.
        TestServer.await(() -> o.has("prepay_id"));

        payWithPassword(pay, "123456");
        // The buyer's balance was never set and is expected as "0", so the wallet refuses the
        // 200.00 and the order stays to_pay.
        TestServer.await(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("to_pay 0", StubServer.str(o, "status") + " " + StubServer.str(buyer, "money"));
        TestServer.offline();
        payWithPassword(pay, "123456");
        awaitToast("您的网络有问题");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void confirmReceiptOnTheListReloadsWithoutTheOldRows() {
        JsonObject buyer = TestServer.signIn("13900000731");
        order(buyer, "to_receive", "雅阁");
        JsonObject newer = order(buyer, "to_receive", "思域");
        // open waits for two orders; the newer one is listed first, as row 0.
        ListView list = open(2, 2);
        View row = row(list, 0);
        assertEquals("思域 确认收货", text(row, R.id.tv_carName) + " " + text(row, R.id.tv_change));
        TestServer.offline();
        row.findViewById(R.id.tv_change).performClick();
        // Confirms in the alert; offline this fails with the network toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("您的网络有问题");
        TestServer.start();
        row.findViewById(R.id.tv_change).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a confirm that succeeds, the list reloads to one row (count 3), and only the older
        // order remains.
        TestServer.await(() -> "确认收货成功".equals(ShadowToast.getTextOfLatestToast()) && list.getCount() == 3);
        assertEquals("雅阁", text(row(list, 0), R.id.tv_carName));
        assertEquals("to_comment", StubServer.str(newer, "status"));
        View tabs = list.getRootView().findViewById(R.id.tl_top);
        // Now one order is on to_receive and one on to_comment.
        assertEquals("1|1", badge(tabs, 2) + "|" + badge(tabs, 3));
    }

    @Test
    public void detailShowsTheDeliveryAndConfirmsReceipt() {
        JsonObject buyer = TestServer.signIn("13900000741");
        JsonObject o = order(buyer, "to_receive", "雅阁");
        o.add("delivery", new Gson().fromJson("{company:'顺丰',waybill_no:'SF1001',contact:'李四',contact_phone:'13700000000'}", JsonObject.class));
        ListView list = open(2, 1);
        PurchaseDetailActivity detail = detail(list, "receive");
        assertEquals("物流：顺丰 SF1001\n联系人：李四 13700000000", text(detail, R.id.tv_delivery));
        assertEquals("收货地址：张三 13800000000 北京市朝阳区", text(detail, R.id.tv_address));
        detail.findViewById(R.id.tv_contact).performClick();
        // The contact button starts a chat whose URI names the seller as targetId.
        assertEquals(StubServer.str(o, "seller_id"), shadowOf(detail).getNextStartedActivity().getData().getQueryParameter("targetId"));
        // offline, neither the order nor the receipt goes through, and each says so
        TestServer.offline();
        // A second detail built from the same intent shows that loading fails offline; the first
        // detail stays on screen for the confirm.
        Robolectric.buildActivity(PurchaseDetailActivity.class, detail.getIntent()).setup();
        awaitToast("您的网络有问题");
        // Clears the load's toast so the next wait needs a new toast from the confirm.
        ShadowToast.reset();
        detail.findViewById(R.id.tv_confirm).performClick();
        awaitToast("您的网络有问题");
        // A failed confirm keeps the detail open.
        assertFalse(detail.isFinishing());
        TestServer.start();
        detail.findViewById(R.id.tv_confirm).performClick();
        TestServer.await(detail::isFinishing);
        assertEquals("确认收货成功", ShadowToast.getTextOfLatestToast());
        // RESULT_OK lets the list that opened the detail know that something changed.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("to_comment", StubServer.str(o, "status"));
    }

    @Test
    public void commentFromTheDetailMovesTheOrderToTheBuyersHistory() {
        JsonObject buyer = TestServer.signIn("13900000751");
        JsonObject o = order(buyer, "to_comment", "凯美瑞");
        PurchaseDetailActivity detail = detail(open(3, 1), "comment");
        // Submitting with no comment text only shows a toast.
        detail.findViewById(R.id.tv_confirm).performClick();
        assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.rb_bad).performClick();
        ((EditText) detail.findViewById(R.id.et_comment)).setText("发货太慢");
        detail.findViewById(R.id.tv_confirm).performClick();
        TestServer.await(detail::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        JsonObject comment = o.getAsJsonArray("comments").get(0).getAsJsonObject();
        // A bad rating is stored as good "0", and buyer_commented becomes "1".
        assertEquals("0 发货太慢 1", StubServer.str(comment, "good") + " " + StubServer.str(comment, "content") + " "
                + StubServer.str(o, "buyer_commented"));

        // the seller has not commented yet: still to_comment for the seller, history for the buyer
        ListView history = open(4, 1);
        assertEquals("已评价", text(row(history, 0), R.id.tv_offered));
        PurchaseDetailActivity finished = detail(history, "finish");
        // The comment line names the buyer by phone number and shows the rating label.
        assertEquals("用户13900000751（差评）：发货太慢", text(finished, R.id.tv_comments));
        assertEquals(View.GONE, finished.findViewById(R.id.tv_confirm).getVisibility());
    }

    @Test
    public void shipListContactsTheSellerAndEmptiesOnceDelivered() {
        JsonObject buyer = TestServer.signIn("13900000761");
        JsonObject o = order(buyer, "to_deliver", "宝马3系");
        ListView list = open(1, 1);
        View row = row(list, 0);
        // Orders waiting for delivery offer only contact with the seller.
        assertEquals("联系卖家", text(row, R.id.tv_change));
        row.findViewById(R.id.tv_change).performClick();
        Intent chat = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(StubServer.str(o, "seller_id") + " 甲汽配", chat.getData().getQueryParameter("targetId") + " "
                + chat.getData().getQueryParameter("title"));
        // Opening the chat saves the seller locally as a friend under the seller name.
        Friend friend = FinalDb.create(RuntimeEnvironment.getApplication()).findAll(Friend.class).get(0);
        assertEquals("甲汽配", friend.getName());

        // delivered meanwhile: a pull-down leaves no row behind
        o.addProperty("status", "to_receive");
        ((PullToRefreshListView) list.getParent()).pullDownToRefresh();
        // The list's parent is the pull-to-refresh view, and that view's parent is the page
        // holding the empty marker.
        View page = (View) list.getParent().getParent();
        TestServer.await(() -> page.findViewById(R.id.tv_nothing).getVisibility() == View.VISIBLE);
        // Only the header and footer remain.
        assertEquals(2, list.getCount());
    }

    @Test
    public void aFailedOrRefusedReloadEndsThePullAndDropsTheOldRows() {
        JsonObject buyer = TestServer.signIn("13900000771");
        String token = StubServer.str(buyer, "token");
        // Index i is the status of tab i, for example tab 2 is to_receive.
        String[] states = {"to_pay", "to_deliver", "to_receive", "to_comment", "histories"};
        for (int tab = 0; tab < states.length; tab++) {
            // Earlier iterations added orders in other states, so each tab still shows exactly one
            // order.
            order(buyer, states[tab], "雅阁");
            ListView list = open(tab, 1);
            TestServer.offline();
            ((PullToRefreshListView) list.getParent()).pullDownToRefresh();
            // The pull is over once the header shows its idle label again, and the old row must be
            // gone, leaving a count of 2.
            TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast())
                    && "下拉刷新".equals(((TextView) row(list, -1)).getText().toString()));
            assertEquals(2, list.getCount());
            // the server no longer knows the token
            TestServer.start();
            // With an unknown token the reload gets the login toast, and the pull must end the
            // same way.
            buyer.addProperty("token", "expired");
            ((PullToRefreshListView) list.getParent()).pullDownToRefresh();
            TestServer.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast())
                    && "下拉刷新".equals(((TextView) row(list, -1)).getText().toString()));
            // Restores the token and clears toasts, so the next tab's waits do not match this
            // tab's messages.
            buyer.addProperty("token", token);
            ShadowToast.reset();
        }
    }
}
