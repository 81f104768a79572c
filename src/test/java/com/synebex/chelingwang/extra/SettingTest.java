/*
 * Checks the settings area: manual logout and a forced logout when the chat service reports the
 * account signed in on another client. It also checks navigation to the manual, reminder,
 * qualification and shop screens, and the version check against a releases table. Tests sign in
 * through TestServer.signIn, then verify the local FinalDb tables, the server user record and the
 * intents started afterwards. db() opens a new FinalDb handle for the application on each call.
 */
package com.synebex.chelingwang.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.extra.intelligence.IntelligenceActivity;
import com.synebex.chelingwang.seller.activity.MyShopActivity;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.setting.HandBookActivity;
import com.synebex.chelingwang.extra.setting.RemindActivity;
import com.synebex.chelingwang.extra.setting.SettingActivity;
import com.synebex.chelingwang.extra.setting.VersionInformationActivity;
import com.synebex.chelingwang.rong.bean.Friend;

import io.rong.imkit.RongIMClientWrapper;
import io.rong.imlib.RongIMClient.ConnectionStatusListener;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private static FinalDb db() {
        return FinalDb.create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void logOutFromSettings() {
        JsonObject u = TestServer.signIn("13500000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_setting).performClick();
        SettingActivity a = TestServer.next(main, SettingActivity.class);
        a.findViewById(R.id.tv_logout).performClick();
        TestServer.await(a::isFinishing);

        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().findAll(User.class).size());
        // Logging out clears the user's token on the server record as well as the local User
        // table.
        assertNull(StubServer.str(u, "token"));
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is opened with "out" set to 1, the mode in which a later login goes on
        // to the home screen.
        assertEquals(1, login.getIntExtra("out", 0));
    }

    @Test
    public void kickedOfflineLogsOutAndOpensLogin() throws Exception {
        JsonObject u = TestServer.signIn("13500000002");
        Friend friend = new Friend();
        friend.setId("99");
        db().save(friend);
        // Building the home screen and draining the main looper comes before the listener is read
        // below. The listener is a static field of RongIMClientWrapper, fetched by reflection with
        // a null receiver.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // the chat service reports a login of this account on another device
        u.addProperty("token", "t-signed-in-elsewhere");
        Field f = RongIMClientWrapper.class.getDeclaredField("connectionStatusListener");
        f.setAccessible(true);
        ((ConnectionStatusListener) f.get(null)).onChanged(ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);

        // The listener does not log out itself but starts LogoutService. The test runs that
        // service by hand with start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LogoutService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LogoutService.class, service).create().startCommand(0, 1);
        // Waits until the User table is empty. By then the Friend row saved above must be gone
        // too.
        TestServer.await(() -> db().findAll(User.class).isEmpty());
        assertEquals(0, db().findAll(Friend.class).size());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("out", 0));
        // FLAG_ACTIVITY_NEW_TASK is set because the login screen is started from the application
        // context rather than from an activity, which Android requires for that case.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void manualRemindQualificationAndShopOpenFromSettings() {
        TestServer.signIn("13500000003");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.rl_handbook).performClick();
        HandBookActivity book = TestServer.next(a, HandBookActivity.class);
        String url = shadowOf((WebView) book.findViewById(R.id.my_webview)).getLastLoadedUrl();
        // The manual URL is the configured server base plus /manual with the platform and app
        // version 1.0 as query parameters.
        assertEquals(System.getProperty("chelingwang.server") + "/manual?os=android&version=1.0", url);
        a.findViewById(R.id.rl_remind).performClick();
        TestServer.next(a, RemindActivity.class);
        a.findViewById(R.id.rl_intelligence).performClick();
        TestServer.next(a, IntelligenceActivity.class);
        a.findViewById(R.id.rl_shop).performClick();
        TestServer.next(a, MyShopActivity.class);
    }

    @Test
    public void versionCheckOffersOnlyANewerRelease() {
        StubServer s = TestServer.start();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_version).performClick();
        VersionInformationActivity a = TestServer.next(settings, VersionInformationActivity.class);
        // The update row gets its click listener only once the version response has been handled,
        // so its presence is what the test waits for.
        TestServer.await(() -> a.findViewById(R.id.ll_updata).hasOnClickListeners());
        // With no release stored, the new-version marker stays hidden and clicking reports that
        // the app is already current.
        assertEquals(View.GONE, a.findViewById(R.id.v_updata).getVisibility());
        a.findViewById(R.id.ll_updata).performClick();
        assertEquals("当前已经是最新版本了", ShadowToast.getTextOfLatestToast());

        JsonObject release = new JsonObject();
        // 1.0.1 is newer than the installed 1.0, so a fresh version screen must show the marker
        // and offer the update.
        release.addProperty("version", "1.0.1");
        release.addProperty("update_description", "修复已知问题");
        release.addProperty("update_url", "https://downloads.example/app-1.0.1.apk");
        s.insert("releases", release);
        // The releases table is cleared in finally, so the inserted row is removed even when an
        // assertion fails.
        try {
            VersionInformationActivity b = Robolectric.buildActivity(VersionInformationActivity.class).setup().get();
            TestServer.await(() -> b.findViewById(R.id.ll_updata).hasOnClickListeners());
            assertEquals(View.VISIBLE, b.findViewById(R.id.v_updata).getVisibility());
            b.findViewById(R.id.ll_updata).performClick();
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("发现新版本 1.0.1", dialog.getTitle().toString());
            // Dismisses the offer with the negative button, so no download is started.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } finally {
            s.table("releases").clear();
        }
    }
}
