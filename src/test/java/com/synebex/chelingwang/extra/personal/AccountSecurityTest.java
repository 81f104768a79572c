/*
 * Tests changing the login password, setting the pay password and changing the phone, each reached
 * from the profile screen opened with ProfileTest's openProfile. Each test signs in by phone
 * number, walks the screens by clicks and text typed with ProfileTest's set, and waits until a
 * screen finishes or starts another. The SMS codes are read from the stub server's codes map, so a
 * test requests a code, waits for its key to appear, then types that code. Results are checked
 * both on the server's user record and in the user row the app keeps in its local FinalDb
 * database, which stored() reads.
 */
package com.synebex.chelingwang.extra.personal;

import static com.synebex.chelingwang.TestServer.next;
import static com.synebex.chelingwang.extra.personal.ProfileTest.openProfile;
import static com.synebex.chelingwang.extra.personal.ProfileTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.personalsetting.ModifyPasswordActivity;
import com.synebex.chelingwang.extra.personalsetting.ModifyPayPwdActivity;
import com.synebex.chelingwang.extra.personalsetting.ModifyPayPwdNextActivity;
import com.synebex.chelingwang.extra.personalsetting.ModifyPhoneActivity;
import com.synebex.chelingwang.extra.personalsetting.ModifyPhoneNextActivity;
import com.synebex.chelingwang.extra.personalsetting.PersonalInformationActivity;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {

    /**
     * Returns the first User row in the local database; get(0) throws if the table is empty.
     */
    static User stored() {
        return FinalDb.create(RuntimeEnvironment.getApplication()).findAll(User.class).get(0);
    }

    @Test
    public void changeLoginPassword() {
        JsonObject u = TestServer.signIn("13900000031");
        PersonalInformationActivity a = openProfile("13900000031").get();
        a.findViewById(R.id.rl_loginpassword).performClick();
        // The old password typed below must match this user's password on the server for the
        // change to succeed.
        ModifyPasswordActivity m = next(a, ModifyPasswordActivity.class);
        set(m, R.id.et_old_password, "secret1");
        set(m, R.id.et_new_password, "newpass1");
        set(m, R.id.et_repet_password, "newpass1");
        // The change is saved on the server; the screen finishes and shows the success toast.
        m.findViewById(R.id.tv_modifypwd).performClick();
        TestServer.await(m::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", StubServer.str(u, "password"));
    }

    @Test
    public void setPayPasswordWithSmsCode() {
        JsonObject u = TestServer.signIn("13900000032");
        PersonalInformationActivity a = openProfile("13900000032").get();
        a.findViewById(R.id.rl_paypassword).performClick();
        ModifyPayPwdActivity p = next(a, ModifyPayPwdActivity.class);
        // With no code typed, next is refused at once and starts nothing.
        p.findViewById(R.id.tv_next).performClick();
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(p).getNextStartedActivity());

        p.findViewById(R.id.tv_verification).performClick();
        // The code for the current phone is stored under the number with the 86 prefix.
        TestServer.await(() -> TestServer.start().codes.containsKey("8613900000032"));
        set(p, R.id.et_verification, TestServer.start().codes.get("8613900000032"));
        p.findViewById(R.id.tv_next).performClick();
        // Next succeeds with the issued code and opens the second pay password screen.
        ModifyPayPwdNextActivity n = next(p, ModifyPayPwdNextActivity.class);
        set(n, R.id.et_password, "246810");
        set(n, R.id.et_password_repet, "246810");
        n.findViewById(R.id.tv_confirm).performClick();
        // Confirming stores the pay password on the server, opens the profile screen and marks
        // pay_pwd_set "true" in the local user row.
        TestServer.await(() -> shadowOf(n).peekNextStartedActivity() != null);
        assertEquals(PersonalInformationActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
        assertEquals("246810", StubServer.str(u, "pay_password"));
        assertEquals("true", stored().getPay_pwd_set());
    }

    @Test
    public void changePhoneWithTwoSmsCodes() {
        JsonObject u = TestServer.signIn("13900000033");
        PersonalInformationActivity a = openProfile("13900000033").get();
        a.findViewById(R.id.rl_phone).performClick();
        ModifyPhoneActivity p = next(a, ModifyPhoneActivity.class);
        // The first code is sent to the current number, stored under the 86-prefixed key.
        p.findViewById(R.id.tv_verification).performClick();
        TestServer.await(() -> TestServer.start().codes.containsKey("8613900000033"));
        set(p, R.id.et_verification, TestServer.start().codes.get("8613900000033"));
        p.findViewById(R.id.tv_next).performClick();
        ModifyPhoneNextActivity n = next(p, ModifyPhoneNextActivity.class);
        set(n, R.id.et_phone, "13900000099");
        n.findViewById(R.id.tv_verification).performClick();
        // The code for the new number is stored under the bare number, without the 86 prefix.
        TestServer.await(() -> TestServer.start().codes.containsKey("13900000099"));
        set(n, R.id.et_verification, TestServer.start().codes.get("13900000099"));
        n.findViewById(R.id.tv_next).performClick();
        TestServer.await(() -> shadowOf(n).peekNextStartedActivity() != null);
        assertEquals("13900000099", StubServer.str(u, "phone"));
        assertEquals("13900000099", stored().getPhone());
        // Locally the phone field holds the bare new number while phone_full carries the 86
        // prefix.
        assertEquals("8613900000099", stored().getPhone_full());
    }
}
