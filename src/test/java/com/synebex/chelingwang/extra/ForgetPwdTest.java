/*
 * Drives the forgotten-password flow from the login screen against the stub server. It requests an
 * SMS code, then submits a too-short password, then a wrong code, then the code the server
 * actually issued. Each server-bound step is awaited through its toast. The user's password on the
 * server is checked after each step to show that only the correct code changes it.
 */
package com.synebex.chelingwang.extra;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdTest {

    @Test
    public void resetPasswordBySmsCodeFromLogin() {
        StubServer s = TestServer.start();
        JsonObject u = LoginTest.user(s, "13600000001", "1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgetPwd).performClick();
        ForgetPwdActivity a = TestServer.next(login, ForgetPwdActivity.class);
        RegisterTest.type(a, R.id.et_phone, "13600000001");
        a.findViewById(R.id.tv_verification).performClick();
        TestServer.await(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));

        // Types a code that is sure to differ from the one the stub server issued: if the server
        // sent "000000" the test types "000001", and otherwise "000000".
        RegisterTest.type(a, R.id.et_verification, "000000".equals(s.codes.get("13600000001")) ? "000001" : "000000");
        RegisterTest.type(a, R.id.et_password, "new");
        RegisterTest.type(a, R.id.et_password_repet, "new");
        a.findViewById(R.id.tv_confirm).performClick();
        // "new" has 3 characters, outside the 6 to 15 range, so the screen refuses before sending
        // any request and the toast can be asserted without waiting.
        assertEquals("密码长度在6到15位之间", ShadowToast.getTextOfLatestToast());
        RegisterTest.type(a, R.id.et_password, "newpass1");
        RegisterTest.type(a, R.id.et_password_repet, "newpass1");
        a.findViewById(R.id.tv_confirm).performClick();
        TestServer.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The server still holds the "secret1" that LoginTest.user seeds, so the rejected code
        // left the record untouched.
        assertEquals("secret1", StubServer.str(u, "password"));

        // The code the stub server recorded for this phone is what makes the final submit succeed.
        RegisterTest.type(a, R.id.et_verification, s.codes.get("13600000001"));
        a.findViewById(R.id.tv_confirm).performClick();
        TestServer.await(a::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", StubServer.str(u, "password"));
    }
}
