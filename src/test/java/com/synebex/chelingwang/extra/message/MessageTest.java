package com.synebex.chelingwang.extra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.extra.MessageDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** The right-hand menu of a new home screen. */
    static PullToRefreshListView openMenu(MainActivity main) {
        main.findViewById(R.id.iv_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PullToRefreshListView) main.findViewById(R.id.lv_message);
    }

    static MessageDetailActivity openRow(MainActivity main, ListView list, int row) {
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
    }

    @Test
    public void browseReadFollowAndDelete() {
        JsonObject u = TestServer.signIn("13900000021");
        StubServer s = TestServer.start();
        for (int i = 1; i <= 12; i++) {
            s.insert("messages", JsonParser.parseString("{user_id:'" + u.get("id").getAsString() + "',from:{name:'系统消息'},content:'消息"
                    + i + "',created_at:'2024-05-01 10:" + (10 + i) + ":00',read:false,type:'" + (i == 12 ? "offers" : "inquiries") + "'}").getAsJsonObject());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView lv = openMenu(main);
        ListView list = lv.getRefreshableView();
        lv.pullDownToRefresh();
        TestServer.await(() -> list.getAdapter().getCount() == 10 + 2);
        lv.pullUpToRefresh();
        TestServer.await(() -> list.getAdapter().getCount() == 12 + 2);

        // the newest first, under the pull-down header
        MessageDetailActivity detail = openRow(main, list, 1);
        JsonObject newest = s.find("messages", ((com.synebex.chelingwang.extra.bean.MyMessage) list.getAdapter().getItem(1)).getId());
        assertEquals("消息12", newest.get("content").getAsString());
        TestServer.await(() -> newest.get("read").getAsBoolean());
        detail.findViewById(R.id.tv_go).performClick();
        Intent go = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), go.getComponent().getClassName());
        assertEquals(3, go.getIntExtra("item", 0));
        assertTrue(go.getBooleanExtra("offers", false));
        assertTrue(detail.isFinishing());

        MainActivity main2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView lv2 = openMenu(main2);
        lv2.pullDownToRefresh();
        TestServer.await(() -> lv2.getRefreshableView().getAdapter().getCount() == 10 + 2);
        MessageDetailActivity second = openRow(main2, lv2.getRefreshableView(), 2);
        String id = ((com.synebex.chelingwang.extra.bean.MyMessage) lv2.getRefreshableView().getAdapter().getItem(2)).getId();
        second.findViewById(R.id.iv_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(second::isFinishing);
        assertNull(s.find("messages", id));
    }

    @Test
    public void menuOpensWithoutLoginAndAsksToLogIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView lv = openMenu(main);
        lv.pullDownToRefresh();
        assertEquals("请先登录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_menu).getVisibility());
    }
}
