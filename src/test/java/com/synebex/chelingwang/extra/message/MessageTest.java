/*
 * Tests the message menu on the home screen: openMenu opens the side menu and returns its
 * pull-to-refresh list, pulls load pages, and openRow opens a row in the detail screen. seed
 * stores n messages so the last is the newest and the only one of type offers, which lets the
 * tests find and follow it. The list's adapter always holds two rows beyond the messages, with the
 * pull header at row 0, so n messages show as n + 2. Other tests cover deleting after a confirm
 * dialog, the login prompt when signed out, and pulls that fail or are refused.
 */
package com.synebex.chelingwang.extra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.extra.MessageDetailActivity;
import com.synebex.chelingwang.extra.bean.MyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** The right-hand menu of a new home screen. */
    static PullToRefreshListView openMenu(MainActivity main) {
        main.findViewById(R.id.iv_menu).performClick();
        // Idling the main looper runs the menu's queued work before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PullToRefreshListView) main.findViewById(R.id.lv_message);
    }

    static MessageDetailActivity openRow(MainActivity main, ListView list, int row) {
        // Clicking a row starts the detail screen and finishes the home screen; the detail screen
        // is built from that intent.
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
    }

    /** n messages for the user, the last one of type offers. */
    static void seed(JsonObject u, int n) {
        // Message i is stamped at minute 10 + i, so with n = 12 message 12 at minute 22 is the
        // newest and the only offers one.
        for (int i = 1; i <= n; i++) {
            TestServer.start().insert("messages", JsonParser.parseString("{user_id:'" + u.get("id").getAsString()
                    + "',from:{name:'系统消息'},content:'消息" + i + "',created_at:'2024-05-01 10:" + (10 + i)
                    + ":00',read:false,type:'" + (i == n ? "offers" : "inquiries") + "'}").getAsJsonObject());
        }
    }

    @Test
    public void browsePagesThenReadAndFollowOne() {
        JsonObject u = TestServer.signIn("13900000021");
        seed(u, 12);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView lv = openMenu(main);
        ListView list = lv.getRefreshableView();
        // A pull down loads the first page of 10, giving 12 rows; the pull up adds the last 2 for
        // 14.
        lv.pullDownToRefresh();
        TestServer.await(() -> list.getAdapter().getCount() == 10 + 2);
        lv.pullUpToRefresh();
        TestServer.await(() -> list.getAdapter().getCount() == 12 + 2);

        // the newest first, under the pull-down header
        MyMessage newest = (MyMessage) list.getAdapter().getItem(1);
        assertEquals("消息12", newest.getContent());
        MessageDetailActivity detail = openRow(main, list, 1);
        // Opening the detail marks the server's record read, which is awaited here.
        JsonObject record = TestServer.start().find("messages", newest.getId());
        TestServer.await(() -> record.get("read").getAsBoolean());
        detail.findViewById(R.id.tv_go).performClick();
        Intent go = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), go.getComponent().getClassName());
        // Following an offers message reopens the home screen at item 3 with the offers flag set,
        // and closes the detail screen.
        assertEquals(3, go.getIntExtra("item", 0));
        assertTrue(go.getBooleanExtra("offers", false));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void deleteAfterConfirming() {
        JsonObject u = TestServer.signIn("13900000022");
        seed(u, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView lv = openMenu(main);
        lv.pullDownToRefresh();
        TestServer.await(() -> lv.getRefreshableView().getAdapter().getCount() == 2 + 2);
        // Row 2 holds the second message in the list, under the header and the newest.
        String id = ((MyMessage) lv.getRefreshableView().getAdapter().getItem(2)).getId();
        MessageDetailActivity detail = openRow(main, lv.getRefreshableView(), 2);
        detail.findViewById(R.id.iv_delete).performClick();
        // Deletion happens only after the positive button of the confirm dialog, and the server
        // record is gone afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(detail::isFinishing);
        assertNull(TestServer.start().find("messages", id));
    }

    @Test
    public void menuOpensWithoutLoginAndAsksToLogIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView lv = openMenu(main);
        lv.pullDownToRefresh();
        // Signed out, a pull shows the login prompt at once while the menu stays open.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_menu).getVisibility());

        // Clearing toasts makes sure the next prompt comes from the detail screen itself.
        ShadowToast.reset();
        MyMessage m = new Gson().fromJson("{id:'1',from:{name:'系统消息'},content:'消息',created_at:'2024-05-01 10:00:00',type:'offers'}", MyMessage.class);
        Robolectric.buildActivity(MessageDetailActivity.class, new Intent().putExtra("message", m)).setup();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPullEndsOnAFailureOrARefusalWithNoStaleRows() {
        JsonObject u = TestServer.signIn("13900000023");
        seed(u, 2);
        PullToRefreshListView lv = openMenu(Robolectric.buildActivity(MainActivity.class).setup().get());
        ListView list = lv.getRefreshableView();
        lv.pullDownToRefresh();
        TestServer.await(() -> list.getCount() == 2 + 2);
        TestServer.offline();
        lv.pullDownToRefresh();
        // Right after the offline pull, before any reply, the count drops to 2, so only the two
        // extra rows remain and the old messages are cleared.
        assertEquals(2, list.getCount());
        // A failed pull must end with the network error toast and the header back at its pull-down
        // text.
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()) && header(list).equals("下拉刷新"));
        TestServer.start();
        // An expired token makes the server refuse the pull, which ends the same way with the
        // login prompt.
        u.addProperty("token", "expired");
        lv.pullDownToRefresh();
        TestServer.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()) && header(list).equals("下拉刷新"));
    }

    /**
     * Builds row 0 fresh through getView and reads its text; the header row must be a TextView.
     */
    static String header(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    }
}
