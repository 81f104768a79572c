/*
 * Covers registration: the two-screen flow from login through the code request, the agreement gate
 * and the name and password screen. It also covers refusals for a taken phone, mismatched
 * passwords, an all-digit name, a wrong code and a non-JSON server reply. type is shared with the
 * other tests to fill fields. badGateway repoints the app's server through a system property, so
 * the test that uses it calls TestServer.start() again at its end.
 */
package com.synebex.chelingwang.extra;

import static com.synebex.chelingwang.TestServer.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.comm.user.User;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Sets the text directly instead of simulating keystrokes; an id that is not an EditText fails
     * with a ClassCastException.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Points the app at a gateway that answers every request with an HTML error page, not JSON. */
    public static void badGateway() throws IOException {
        // Port 0 lets the operating system choose a free port, which is then read back from
        // getAddress() when building the server URL.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            byte[] page = "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body, so the client receives a complete HTML page
            // with status 502 instead of JSON.
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        // A system property is global to the JVM, so every later request in the test goes to this
        // gateway until the property is set again.
        System.setProperty("chelingwang.server", "http://127.0.0.1:" + gateway.getAddress().getPort());
    }

    @Test
    public void registerWithSmsCodeFromLogin() {
        StubServer s = TestServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity a = next(login, RegisterActivity.class);
        type(a, R.id.et_phone, "13700000001");
        a.findViewById(R.id.tv_verification).performClick();
        TestServer.await(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(a, R.id.et_verification, s.codes.get("13700000001"));
        a.findViewById(R.id.tv_next).performClick();
        // Until the agreement box is ticked, pressing next is refused on the device with a toast
        // and no new screen.
        assertEquals("请先同意示例网用户协议", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tv_agreement).performClick();
        // Only checks that the agreement screen was started; the test goes on using the same
        // registration screen to tick the box.
        next(a, AgreementActivity.class);
        ((CheckBox) a.findViewById(R.id.cb_agreement)).setChecked(true);
        a.findViewById(R.id.tv_next).performClick();

        RegisterNextActivity b = next(a, RegisterNextActivity.class);
        // A name mixing Chinese and Latin letters passes the name check, unlike the all-digit
        // "123456" refused in the next test.
        type(b, R.id.et_user_name, "小李abc");
        type(b, R.id.et_password, "secret1");
        type(b, R.id.et_password_repet, "secret1");
        b.findViewById(R.id.tv_register).performClick();
        TestServer.await(b::isFinishing);

        List<User> users = FinalDb.create(RuntimeEnvironment.getApplication()).findAll(User.class);
        assertEquals("13700000001", users.get(0).getPhone());
        assertEquals("小李abc", users.get(0).getShow_name());
        // Looks the server record up by the id saved locally, tying the local row to the server
        // account and checking the password sent.
        assertEquals("secret1", StubServer.str(s.find("users", users.get(0).getId()), "password"));
        Intent home = shadowOf(b).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void badNameWrongCodeAndTakenPhoneAreRefused() throws IOException {
        StubServer s = TestServer.start();
        LoginTest.user(s, "13700000002", "1");
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.et_phone, "13700000002");
        a.findViewById(R.id.tv_verification).performClick();
        // The phone was seeded by LoginTest.user, so the server refuses to send a code for it.
        TestServer.await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));

        // Opens the second registration screen directly, with the phone and code extras the first
        // screen would pass. "123456" was never issued by the server, so the final submit is
        // refused.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterNextActivity.class)
                .putExtra("phone", "13700000003").putExtra("verification", "123456");
        RegisterNextActivity b = Robolectric.buildActivity(RegisterNextActivity.class, intent).setup().get();
        type(b, R.id.et_password, "secret1");
        type(b, R.id.et_password_repet, "secret2");
        b.findViewById(R.id.tv_register).performClick();
        // The password mismatch is reported before the name is examined, and both checks run on
        // the device without a request.
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        type(b, R.id.et_password_repet, "secret1");
        type(b, R.id.et_user_name, "123456");
        b.findViewById(R.id.tv_register).performClick();
        assertEquals("用户名不能是纯数字", ShadowToast.getTextOfLatestToast());
        type(b, R.id.et_user_name, "lili");
        b.findViewById(R.id.tv_register).performClick();
        TestServer.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code leaves the local User table empty.
        assertEquals(0, FinalDb.create(RuntimeEnvironment.getApplication()).findAll(User.class).size());

        badGateway();
        b.findViewById(R.id.tv_register).performClick();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        // After the HTML reply fails to parse as JSON, the screen shows its network-error toast
        // and the latest dialog is no longer showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        TestServer.start();
    }
}
