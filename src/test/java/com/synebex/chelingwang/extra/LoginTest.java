/*
 * Exercises the login screen against the stub server and the app's local FinalDb. The helpers seed
 * server users and fill in and press the login form; the tests then wait for the screen to finish
 * and inspect the saved User and Friend rows and the intent started or the result returned. An
 * "out" extra of 1 makes a successful login open the home screen, while its absence makes the
 * screen return result 100 to its caller. A user seeded without a trade is sent to the profile
 * screen. Before every test, setUp starts the stub server, opens the database and grants the
 * phone-state permission.
 */
package com.synebex.chelingwang.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.personalsetting.PersonalInformationActivity;
import com.synebex.chelingwang.rong.bean.Friend;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StubServer s;
    private FinalDb db;

    @Before
    public void setUp() {
        s = TestServer.start();
        db = FinalDb.create(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** A registered user on the server, as registration leaves it; trade set means the profile is filled in. */
    static JsonObject user(StubServer s, String phone, String trade) {
        JsonObject u = new JsonObject();
        u.addProperty("phone", phone);
        u.addProperty("phone_full", "86" + phone);
        // The username is "user" plus the phone from index 7 on, so "13800000001" becomes
        // "user0001", the account name the first test logs in with.
        u.addProperty("username", "user" + phone.substring(7));
        u.addProperty("show_name", "user" + phone.substring(7));
        // Every seeded user gets the password "secret1", which the login tests type and
        // ForgetPwdTest checks is unchanged after a rejected reset.
        u.addProperty("password", "secret1");
        u.addProperty("money", "0");
        if (trade != null) {
            u.addProperty("trade", trade);
        }
        // The object this returns is the one tests later read "id" and "token" from, and the one
        // ForgetPwdTest reads the updated password from.
        return s.insert("users", u);
    }

    /**
     * Builds and sets up a fresh LoginActivity for each call, types both fields directly and
     * presses login, but does not wait. Callers await isFinishing or a toast, because the server
     * call completes asynchronously.
     */
    static LoginActivity login(Intent intent, String account, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.et_userName)).setText(account);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        a.findViewById(R.id.tv_login).performClick();
        return a;
    }

    @Test
    public void loginFromOutsideSavesUserAndFriendsAndOpensHome() {
        JsonObject me = user(s, "13800000001", "1");
        JsonObject friend = user(s, "13800000002", "2");
        // The link row names the friend as user_id and the logging-in user as friend_id; the test
        // expects that friend to show up in the local Friend table.
        JsonObject link = new JsonObject();
        link.addProperty("user_id", StubServer.str(friend, "id"));
        link.addProperty("friend_id", StubServer.str(me, "id"));
        s.insert("friends", link);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("out", 1);
        LoginActivity a = login(intent, "user0001", "secret1");
        TestServer.await(a::isFinishing);

        List<User> users = db.findAll(User.class);
        assertEquals(StubServer.str(me, "id"), users.get(0).getId());
        assertEquals(StubServer.str(me, "token"), users.get(0).getToken());
        // The stub's chat token for a user is "chat-" followed by the user's id, so this checks
        // the chat token was copied from the login response.
        assertEquals("chat-" + StubServer.str(me, "id"), users.get(0).getChat_token());
        List<Friend> friends = db.findAll(Friend.class);
        assertEquals(1, friends.size());
        assertEquals(StubServer.str(friend, "id"), friends.get(0).getId());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP on the home intent clears whatever sits above MainActivity in
        // the back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void loginAskedForByAScreenReturns100() {
        user(s, "13800000003", "1");
        // No "out" extra here, and the account is typed as the phone number rather than the
        // username, so login accepts either form.
        LoginActivity a = login(new Intent(), "13800000003", "secret1");
        TestServer.await(a::isFinishing);
        // Result code 100 is what a caller that asked for login receives; no further screen is
        // started.
        assertEquals(100, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unfilledProfileIsOpenedAfterLogin() {
        // A null trade leaves the profile unfilled, which the login response must turn into the
        // profile-screen redirect.
        befriend(user(s, "13800000004", null), user(s, "13800000014", "1"));
        LoginActivity a = login(new Intent().putExtra("out", 1), "13800000004", "secret1");
        TestServer.await(a::isFinishing);
        assertEquals("请先完善用户信息", ShadowToast.getTextOfLatestToast());
        assertEquals(PersonalInformationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Even when redirected to the profile screen, the user has been saved. The friend count of
        // 2 is the locally stored "earlier" friend plus the one linked on the server.
        assertEquals(1, db.findAll(User.class).size());
        assertEquals(2, db.findAll(Friend.class).size());
    }

    @Test
    public void friendAddedSinceTheLastLoginIsStored() {
        befriend(user(s, "13800000006", "1"), user(s, "13800000016", "1"));
        LoginActivity a = login(new Intent(), "13800000006", "secret1");
        TestServer.await(a::isFinishing);
        // Two rows means the server's friend was added next to the "earlier" local row, not in
        // place of it.
        assertEquals(2, db.findAll(Friend.class).size());
    }

    /** Links the two on the server and stores an earlier friend locally, as a past login left it. */
    private void befriend(JsonObject me, JsonObject friend) {
        JsonObject link = new JsonObject();
        link.addProperty("user_id", StubServer.str(friend, "id"));
        link.addProperty("friend_id", StubServer.str(me, "id"));
        s.insert("friends", link);
        // The "earlier" friend exists only in the local database, so any later count that includes
        // it shows that login keeps existing Friend rows.
        Friend earlier = new Friend();
        earlier.setId("earlier");
        earlier.setName("earlier");
        db.save(earlier);
    }

    @Test
    public void emptyFieldsAndWrongPasswordKeepTheScreen() {
        user(s, "13800000005", "1");
        // An empty account or password is refused on the device before any request, so these
        // toasts are asserted right after the click.
        LoginActivity a = login(new Intent(), "", "secret1");
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        a = login(new Intent(), "13800000005", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        // A wrong password does reach the server, so its toast is awaited. The screen stays open
        // and no User row is written.
        a = login(new Intent(), "13800000005", "wrong1");
        TestServer.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!a.isFinishing());
        assertEquals(0, db.findAll(User.class).size());
    }
}
