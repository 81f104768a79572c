/*
 * Exercises the personal-information screen against the stub server: the nickname and birthday
 * dialogs, the sex and trade choice screens, the avatar album-to-crop-to-upload chain, and
 * failures from the network or an expired token. The static helpers text, set, openProfile and
 * cropAvatar are also imported by the other tests in this package. openProfile reaches the screen
 * the way a user does, from the home screen's menu, and waits until the nickname shows the default
 * built from the phone number. Each test that uses it therefore signs in first with that same
 * phone number.
 */
package com.synebex.chelingwang.extra.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.synebex.chelingwang.TestServer.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.extra.personalsetting.ChoiceBusinessActivity;
import com.synebex.chelingwang.extra.personalsetting.ChoiceSexActivity;
import com.synebex.chelingwang.extra.personalsetting.PersonalInformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    static String text(Activity a, int id) {
        // Works for any TextView subclass, including the EditText fields, and returns the text as
        // a String.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Opens the profile from the home screen's right-hand menu and waits until it shows the server's profile. */
    static ActivityController<PersonalInformationActivity> openProfile(String phone) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_menu).performClick();
        // Idling the main looper runs whatever the menu click posted before the personal row is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tv_personal).performClick();
        // Built from the intent the home screen started, so the profile gets the same extras the
        // app would pass.
        ActivityController<PersonalInformationActivity> c = Robolectric.buildActivity(PersonalInformationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The profile is filled from the server asynchronously. A nickname of 用户 followed by the
        // phone number shows the fetch has been applied, since the stub gives each new user that
        // default.
        TestServer.await(() -> c.get().findViewById(R.id.et_username) != null
                && text(c.get(), R.id.et_username).equals("用户" + phone));
        return c;
    }

    @Test
    public void editNicknameAndBirthday() {
        JsonObject u = TestServer.signIn("13900000011");
        PersonalInformationActivity a = openProfile("13900000011").get();
        assertEquals("未设置", text(a, R.id.tv_paypassword));

        a.findViewById(R.id.iv_username_edit).performClick();
        // The pencil click opens an AlertDialog holding the nickname field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_modification_username)).setText("小王");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> text(a, R.id.et_username).equals("小王"));
        // The confirmed nickname is stored on the stub user as show_name.
        assertEquals("小王", StubServer.str(u, "show_name"));

        a.findViewById(R.id.rl_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March, and the screen shows it unpadded
        // as 1990-3-7.
        picker.updateDate(1990, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> text(a, R.id.tv_birthday).equals("1990-3-7"));
    }

    @Test
    public void chooseSexAndTrade() {
        JsonObject u = TestServer.signIn("13900000013");
        ActivityController<PersonalInformationActivity> c = openProfile("13900000013");
        PersonalInformationActivity a = c.get();
        a.findViewById(R.id.rl_sex).performClick();
        // next, from TestServer, gives the choice screen that the row click started.
        ChoiceSexActivity sex = next(a, ChoiceSexActivity.class);
        shadowOf((ListView) sex.findViewById(R.id.lv_sex)).performItemClick(0);
        // Tapping a row both saves the choice and finishes the choice screen, so the await waits
        // for that finish.
        TestServer.await(sex::isFinishing);
        a.findViewById(R.id.rl_business).performClick();
        ChoiceBusinessActivity business = next(a, ChoiceBusinessActivity.class);
        shadowOf((ListView) business.findViewById(R.id.lv_business)).performItemClick(1);
        TestServer.await(business::isFinishing);
        // Cycling the profile through pause, stop, restart and resume is what brings it back to
        // the foreground after the choice screens. The labels are read only after that.
        c.pause().stop().restart().start().resume();
        assertEquals("男", text(a, R.id.tv_sex));
        assertEquals("汽配商", text(a, R.id.tv_business));
        // Trade row 1, shown as 汽配商, is stored on the server as the string 2.
        assertEquals("2", StubServer.str(u, "trade"));
    }

    @Test
    public void avatarFromAlbumThroughCrop() {
        JsonObject u = TestServer.signIn("13900000012");
        PersonalInformationActivity a = openProfile("13900000012").get();
        cropAvatar(a);
        TestServer.await(() -> StubServer.str(u, "avatar") != null);
        // The stored avatar is the URL the stub gave to the uploaded crop.
        assertTrue(StubServer.str(u, "avatar").startsWith("https://pictures.example/"));
    }

    /** Picks a picture from the album and hands back its crop, which starts the upload. */
    static void cropAvatar(PersonalInformationActivity a) {
        // The header row shows a popup, and only its album row starts the ACTION_PICK request.
        a.findViewById(R.id.rl_person_headerimg).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_album).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning a picked media URI makes the screen start the crop action on it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The crop comes back as a 100x100 bitmap under the data extra, which the screen uploads.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    @Test
    public void aFailedUploadOrRefusedChangeEndsTheSpinner() {
        JsonObject u = TestServer.signIn("13900000014");
        PersonalInformationActivity a = openProfile("13900000014").get();
        cropAvatar(a);
        // the upload token is asked for already; the upload itself fails
        TestServer.offline();
        TestServer.await(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        TestServer.start();

        // Marking the stored token as expired makes the next changes come back as not logged in.
        // Both the sex and trade changes must then end with that toast and the loading dialog
        // gone.
        u.addProperty("token", "expired");
        a.findViewById(R.id.rl_sex).performClick();
        shadowOf((ListView) next(a, ChoiceSexActivity.class).findViewById(R.id.lv_sex)).performItemClick(0);
        TestServer.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        // Reset so the second await cannot pass on the toast left by the sex change.
        ShadowToast.reset();
        a.findViewById(R.id.rl_business).performClick();
        shadowOf((ListView) next(a, ChoiceBusinessActivity.class).findViewById(R.id.lv_business)).performItemClick(1);
        TestServer.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void returningAfterAFailedProfileFetch() {
        TestServer.signIn("13900000015");
        // Going offline before the screen is built makes its first profile fetch fail with the
        // network toast.
        TestServer.offline();
        ActivityController<PersonalInformationActivity> c = Robolectric.buildActivity(PersonalInformationActivity.class).setup();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.start();
        // After the server is back, a full restart cycle must leave the screen open rather than
        // finishing it.
        c.pause().stop().restart().start().resume();
        assertEquals(false, c.get().isFinishing());
    }
}
