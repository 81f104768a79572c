/*
 * Tests the chat and friends screens and the RongCloud event handler against the stub server.
 * Private helpers add users and friend rows directly to the stub's tables and check friendship in
 * either direction, so each test shapes the server state before it opens a screen. next follows
 * the last started intent through the package manager, which also checks that the intent resolves
 * to the expected screen. Reflection sets fields on ImageMessage and Message, reads the static
 * listener in RongIMClientWrapper, and clears the RongCloudEvent singleton so that each test using
 * the handler gets a new one.
 */
package com.synebex.chelingwang.rong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.LogoutService;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.rong.bean.Friend;

import io.rong.imkit.RongIMClientWrapper;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The stub server; setUp assigns it before every test.
     */
    private StubServer s;

    @Before
    public void setUp() {
        s = TestServer.start();
    }

    private JsonObject user(String name) {
        JsonObject u = new JsonObject();
        // The phone number is 139 followed by s.newId().
        u.addProperty("phone", "139" + s.newId());
        u.addProperty("show_name", name);
        // insert returns the stored record, whose id field the other helpers read.
        return s.insert("users", u);
    }

    private void befriend(JsonObject a, JsonObject b) {
        JsonObject f = new JsonObject();
        f.addProperty("user_id", StubServer.str(a, "id"));
        f.addProperty("friend_id", StubServer.str(b, "id"));
        // One row records only the a-to-b direction; friends accepts either direction.
        s.insert("friends", f);
    }

    private boolean friends(JsonObject a, JsonObject b) {
        String x = StubServer.str(a, "id"), y = StubServer.str(b, "id");
        for (JsonObject f : s.table("friends")) {
            String u = StubServer.str(f, "user_id"), v = StubServer.str(f, "friend_id");
            // Either orientation counts, so befriend(x, y) and befriend(y, x) both make friends(x,
            // y) true.
            if (x.equals(u) && y.equals(v) || x.equals(v) && y.equals(u)) {
                return true;
            }
        }
        return false;
    }

    /** The screen that the intent the activity last started resolves to (through the manifest), opened. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Resolving through the package manager checks that the manifest maps the intent to the
        // expected class, not just that some intent was started.
        assertEquals(type.getName(), from.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void set(Object o, String field, Object value) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared
        // directly on it.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** A new RongCloudEvent for this test's app, made at the start as BaseApp makes it. */
    private static RongCloudEvent freshEvent() throws Exception {
        Field f = RongCloudEvent.class.getDeclaredField("mRongCloudInstance");
        f.setAccessible(true);
        // Clearing the static mRongCloudInstance before init makes init build a new handler bound
        // to this test's application.
        f.set(null, null);
        RongCloudEvent.init(RuntimeEnvironment.getApplication());
        return RongCloudEvent.getInstance();
    }

    @Test
    public void conversationListLeadsToSortedFriendList() {
        JsonObject me = TestServer.signIn("13900000001");
        // The names mix Chinese, Latin and a leading digit, which exercises every branch of the
        // initial-letter grouping.
        for (String name : new String[]{"王五", "李四", "Zoe", "3M"}) {
            befriend(me, user(name));
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.iv_menu).performClick();
        // Idling runs what the menu click posted before the conversation entry is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.unreadcount_not).performClick();
        ConversationListActivity list = next(home, ConversationListActivity.class);

        list.findViewById(R.id.tv_friend).performClick();
        FriendListActivity friends = next(list, FriendListActivity.class);
        ListView lv = (ListView) friends.findViewById(R.id.lv_car);
        TestServer.await(() -> lv.getAdapter().getCount() == 4);
        // Expected order by the tv_first letter: L, W, Z, then # for 3M, which does not start with
        // a letter and so sorts last.
        String[] names = {"李四", "王五", "Zoe", "3M"};
        String[] letters = {"L", "W", "Z", "#"};
        for (int i = 0; i < 4; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tv_carName)).getText().toString());
            assertEquals(letters[i], ((TextView) row.findViewById(R.id.tv_first)).getText().toString());
        }

        // Position 1 in that order is 王五, which the detail screen must show.
        lv.performItemClick(null, 1, 0);
        FriendDetailActivity detail = next(friends, FriendDetailActivity.class);
        assertEquals("王五", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void friendListWithoutALoginAsksForOne() {
        Robolectric.buildActivity(FriendListActivity.class).setup();
        // No signIn in this test, so the friend list asks for a login.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFindsUsersAndAddsAFriend() {
        JsonObject me = TestServer.signIn("13900000002");
        // The friendship is stored in the reverse direction, yet search must still mark 钱多多 as
        // already a friend.
        befriend(user("钱多多"), me);
        JsonObject stranger = user("钱少少");
        Activity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        list.findViewById(R.id.tv_add).performClick();
        FriendSearchActivity search = next(list, FriendSearchActivity.class);
        EditText et = (EditText) search.findViewById(R.id.et_search);
        shadowOf(search).setCurrentFocus(et);

        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty search is refused locally with a toast.
        assertEquals("搜索不能为空", ShadowToast.getTextOfLatestToast());
        et.setText("没有这个人");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestServer.await(() -> "暂无此账号".equals(ShadowToast.getTextOfLatestToast()));

        et.setText("钱");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView lv = (ListView) search.findViewById(R.id.lv_friend);
        TestServer.await(() -> lv.getAdapter().getCount() == 2);
        // Row 0 is the existing friend, labelled as already added; row 1 is the stranger, whose
        // add button makes a new friend row.
        assertEquals("已为好友", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_add_friend)).getText().toString());
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_add_friend).performClick();
        TestServer.await(search::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertTrue(friends(me, stranger));
    }

    @Test
    public void friendDetailOpensTheChatAndDeletes() {
        JsonObject me = TestServer.signIn("13900000003");
        JsonObject other = user("孙七");
        befriend(me, other);
        Friend friend = new Friend();
        friend.setId(StubServer.str(other, "id"));
        friend.setName("孙七");
        FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class,
                new Intent().putExtra("friend", friend)).setup().get();

        detail.findViewById(R.id.tv_send).performClick();
        ConversationActivity chat = next(detail, ConversationActivity.class);
        assertEquals("孙七", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        // A conversation fragment with a view in R.id.conversation shows the chat screen was
        // inflated.
        assertNotNull(chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView());
        chat.findViewById(R.id.iv_return).performClick();
        assertTrue(chat.isFinishing());

        detail.findViewById(R.id.tv_delete).performClick();
        TestServer.await(detail::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting removes the friendship in both directions.
        assertTrue(!friends(me, other));
    }

    @Test
    public void imageMessageOpensThePhoto() throws Exception {
        ImageMessage image = new ImageMessage();
        set(image, "remoteUri", Uri.parse("https://pictures.app.example/p.jpg"));
        set(image, "thumUri", Uri.parse("file:///sdcard/p_thumb.jpg"));
        Message message = new Message();
        set(message, "content", image);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

        // The click handler gets a null second argument; only the context and the message matter
        // here.
        freshEvent().onMessageClick(chat, null, message);
        PhotoActivity photo = next(chat, PhotoActivity.class);
        assertEquals("https://pictures.app.example/p.jpg", photo.getIntent().getParcelableExtra("photo").toString());
        photo.findViewById(R.id.iv_photo).performClick();
        assertTrue(photo.isFinishing());
    }

    @Test
    public void userInfoComesFromTheUserTheFriendsOrTheServer() throws Exception {
        RongCloudEvent event = freshEvent();
        JsonObject me = TestServer.signIn("13900000004");
        JsonObject stranger = user("周八");
        Friend friend = new Friend();
        friend.setId("f-1");
        friend.setName("吴九");
        // The friend saved in the local FinalDb is the second source: the own id is answered from
        // the signed-in user, f-1 from that table.
        FinalDb.create(RuntimeEnvironment.getApplication()).save(friend);
        event.initDefaultListener();

        assertEquals("用户13900000004", event.getUserInfo(StubServer.str(me, "id")).getName());
        assertEquals("吴九", event.getUserInfo("f-1").getName());
        String id = StubServer.str(stranger, "id");
        // An unknown id gives null at first while the lookup is asked of the server; a later call
        // returns the fetched name.
        assertNull(event.getUserInfo(id));
        TestServer.await(() -> event.getUserInfo(id) != null);
        assertEquals("周八", event.getUserInfo(id).getName());
    }

    @Test
    public void kickedOfflineStartsLogout() throws Exception {
        freshEvent().setOtherListener();
        // The connection listener is a private static on RongIMClientWrapper, installed by
        // setOtherListener, so it is read by reflection and fired directly.
        Field f = RongIMClientWrapper.class.getDeclaredField("connectionStatusListener");
        f.setAccessible(true);
        ((RongIMClient.ConnectionStatusListener) f.get(null)).onChanged(
                RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Being kicked off by another client must start LogoutService.
        assertEquals(LogoutService.class.getName(), service.getComponent().getClassName());
    }
}
