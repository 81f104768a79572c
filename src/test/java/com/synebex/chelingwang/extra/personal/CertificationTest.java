/*
 * Drives the identity-certification screen under Robolectric against the stub server. Helpers fill
 * its name and number through the sub-screens it starts for a result, feed it album pictures
 * through the popup it shows, and submit it. Each helper consumes the next activity the
 * certification screen started, so a click must come right before the helper that reads its
 * intent. One test checks that a missing or failed card picture leaves the user's auth_waiting
 * unset. The other checks that a full submission sets it, stores the name and reports result code
 * 2 back to the profile screen.
 */
package com.synebex.chelingwang.extra.personal;

import static com.synebex.chelingwang.extra.personal.ProfileTest.openProfile;
import static com.synebex.chelingwang.extra.personal.ProfileTest.set;
import static com.synebex.chelingwang.extra.personal.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.personalsetting.CertificationActivity;
import com.synebex.chelingwang.extra.personalsetting.ModifyCertificationNameActivity;
import com.synebex.chelingwang.extra.personalsetting.ModifyCertificationNumberActivity;
import com.synebex.chelingwang.extra.personalsetting.PersonalInformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CertificationTest {

    /** Fills a sub-screen's field, confirms, and hands its result back to the certification screen. */
    static void edit(CertificationActivity c, int row, Class<? extends Activity> type, String value) {
        c.findViewById(row).performClick();
        // The row click queued a start-for-result. Taking that intent here lets the sub-screen be
        // built from the same intent, and gives receiveResult the request it has to match.
        ShadowActivity.IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
        Activity sub = Robolectric.buildActivity(type, asked.intent).setup().get();
        set(sub, R.id.et_userName, value);
        sub.findViewById(R.id.tv_confirm).performClick();
        // receiveResult matches on the original intent, so the sub-screen's result code and data
        // reach the certification screen's onActivityResult as if the sub-screen had really
        // finished.
        shadowOf(c).receiveResult(asked.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
    }

    /** Picks a picture from the album for the front or back slot. */
    static void pick(CertificationActivity c, int slot, File picture) {
        c.findViewById(slot).performClick();
        // The slot click shows a popup window rather than starting anything, so the popup is
        // fetched from the application shadow. Only its album row starts the pick.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_album).performClick();
        Intent album = shadowOf(c).getNextStartedActivityForResult().intent;
        // The album's answer is a file URI to the JPEG written by picture(), so the screen reads
        // real image bytes.
        shadowOf(c).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /**
     * Writes a blank 60x40 ARGB bitmap as a JPEG at quality 80 into the app cache. Every call
     * rewrites the same card.jpg, so several slots can share one file.
     */
    static File picture() throws IOException {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return picture;
    }

    /** Submits with the upload token fetched from the server, then every upload failing. */
    static void submitAndFailUploads(CertificationActivity c) {
        // Clearing toasts first means the await below cannot pass on a failure toast left from an
        // earlier call in the same test.
        ShadowToast.reset();
        c.findViewById(R.id.tv_confirm).performClick();
        // The server goes offline only after the confirm click, so the token request has already
        // gone out and only the uploads fail.
        TestServer.offline();
        TestServer.await(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        // The server is brought back so the rest of the test can reach it.
        TestServer.start();
    }

    @Test
    public void anUnsetOrFailedCardPictureStopsTheSubmission() throws IOException {
        JsonObject u = TestServer.signIn("13900000043");
        // With id_card_front already set on the user's record, the first submit is expected to
        // stop at the reverse-side picture, not the front.
        u.addProperty("id_card_front", "front-key");
        CertificationActivity c = Robolectric.buildActivity(CertificationActivity.class).setup().get();
        // The screen loads from the server behind a dialog, so the fields are edited only once
        // that dialog has closed.
        TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        edit(c, R.id.rl_realname, ModifyCertificationNameActivity.class, "张三");
        edit(c, R.id.rl_idnum, ModifyCertificationNumberActivity.class, "110101199001011234");
        c.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请上传证件反面图片", ShadowToast.getTextOfLatestToast());

        // Picking the reverse picture gets past the first check, and the helper makes its upload
        // fail. Picking the front as well and failing again shows that a newly chosen front
        // picture also blocks submission.
        pick(c, R.id.iv_reverse, picture());
        submitAndFailUploads(c);
        pick(c, R.id.iv_front, picture());
        submitAndFailUploads(c);
        // No failed path may mark the user as waiting for certification.
        assertEquals(null, StubServer.str(u, "auth_waiting"));
    }

    @Test
    public void submitNameNumberAndBothPhotos() throws IOException {
        JsonObject u = TestServer.signIn("13900000041");
        PersonalInformationActivity a = openProfile("13900000041").get();
        a.findViewById(R.id.rl_realname).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // The certification screen is built from the exact intent the profile's real-name row
        // started, so its result can later be delivered to the profile through that same intent.
        CertificationActivity c = Robolectric.buildActivity(CertificationActivity.class, asked).setup().get();
        TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        edit(c, R.id.rl_realname, ModifyCertificationNameActivity.class, "张三");
        edit(c, R.id.rl_idnum, ModifyCertificationNumberActivity.class, "110101199001011234");
        assertEquals("张三", text(c, R.id.tv_realname));
        assertEquals("110101199001011234", text(c, R.id.tv_idcardnum));
        File picture = picture();
        pick(c, R.id.iv_front, picture);
        pick(c, R.id.iv_reverse, picture);
        c.findViewById(R.id.tv_confirm).performClick();
        // A successful submission finishes the screen with result code 2, which the profile screen
        // reacts to at the end of the test.
        TestServer.await(c::isFinishing);
        assertEquals(2, shadowOf(c).getResultCode());
        assertEquals("true", StubServer.str(u, "auth_waiting"));
        assertEquals("张三", StubServer.str(u, "realname"));
        // The StubServer returned by TestServer.start() exposes its uploads; two or more entries
        // means both card pictures were sent.
        assertTrue(TestServer.start().uploads.size() >= 2);

        // Delivering code 2 with no data to the profile screen is enough to show its certification
        // mark.
        shadowOf(a).receiveResult(asked, 2, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_certification).getVisibility());
    }
}
