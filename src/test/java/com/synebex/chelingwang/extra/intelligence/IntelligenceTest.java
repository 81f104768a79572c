/*
 * Tests the two-step seller qualification: step one takes company details and region, step two
 * takes five pictures and sends everything, and the result lands in the "sellers" table. stepOne
 * waits for step one's data, presses next and builds step two from the intent started for a
 * result; pick writes a small PNG to the cache directory and returns it as the album's result for
 * one picture slot. The tests cover a full send, a refused token and a failed upload that leave
 * the seller unsent, and a denied seller resending with the earlier values filled in. sellerOf
 * finds the user's row so the stored fields can be checked.
 */
package com.synebex.chelingwang.extra.intelligence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.address.AddressTest;
import com.synebex.chelingwang.extra.finance.FinanceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IntelligenceTest {

    /** Step one as the seller fills it, then step two as it opens. */
    static IntelligenceNextActivity stepOne(IntelligenceActivity first) {
        // Next is pressed only after both lists hold four entries and the hint text is filled,
        // since step one loads these from the server.
        TestServer.await(() -> first.list2.size() == 4 && first.list3.size() == 4
                && !((android.widget.TextView) first.findViewById(R.id.tv_toast)).getText().toString().isEmpty());
        first.findViewById(R.id.tv_next).performClick();
        // Step two is started for a result; the first test checks that it returns RESULT_OK.
        ShadowActivity.IntentForResult next = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(IntelligenceNextActivity.class.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(IntelligenceNextActivity.class, next.intent).setup().get();
    }

    /** Picks a picture for the slot from the album. */
    static void pick(IntelligenceNextActivity a, int slot) throws Exception {
        // A real 8 by 8 PNG file is written so the screen gets a readable picture behind the
        // returned Uri.
        File file = File.createTempFile("slot", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(slot).performClick();
        // Clicking the slot shows a popup window; its album entry starts the picker for a result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_album).performClick();
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picked file is delivered as the picker's result against that same request intent, so
        // it reaches the slot that asked for it.
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void sendTheQualificationWithItsPictures() throws Exception {
        JsonObject u = TestServer.signIn("13900000061");
        IntelligenceActivity first = Robolectric.buildActivity(IntelligenceActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.et_companyName)).setText("顺达汽配");
        ((EditText) first.findViewById(R.id.et_phone)).setText("02088886666");
        ((EditText) first.findViewById(R.id.et_address)).setText("汽配城8号");
        AddressTest.chooseRegion(first, "广东", "广州", "白云区");
        IntelligenceNextActivity next = stepOne(first);
        next.findViewById(R.id.tv_next).performClick();
        // With no pictures the first refusal names the business licence slot.
        assertEquals("营业执照不能为空", ShadowToast.getTextOfLatestToast());
        // The five slots filled here match the five picture keys checked in the stored record
        // below.
        for (int slot : new int[]{R.id.iv_yingyezhizhao, R.id.iv_yewumingpian, R.id.iv_dianzhaozhaopian,
                R.id.iv_bangongchangdi, R.id.iv_cangkuzhaopian}) {
            pick(next, slot);
        }
        next.findViewById(R.id.tv_next).performClick();
        TestServer.await(next::isFinishing);
        // A successful send closes step two with RESULT_OK and sets the stored status to "1".
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
        JsonObject shop = sellerOf(u);
        assertEquals("1 顺达汽配 广州 白云区", StubServer.str(shop, "status") + " " + StubServer.str(shop, "company_name")
                + " " + StubServer.str(shop, "city") + " " + StubServer.str(shop, "district"));
        JsonObject pics = shop.getAsJsonObject("auth_pics");
        for (String pic : new String[]{"pic_business_licence", "pic_organization_code", "pic_signboard", "pic_office", "pic_store"}) {
            assertNotNull(pic, StubServer.str(pics, pic));
        }
        // Only the five picked pictures are stored; the office certificate key stays absent.
        assertEquals(null, StubServer.str(pics, "pic_office_certificate"));
    }

    /** An expired session, then a failed upload: each ends the wait with its message, and nothing is sent. */
    @Test
    public void aRefusedTokenOrAFailedUploadEndsTheWait() throws Exception {
        JsonObject u = TestServer.signIn("13900000063");
        IntelligenceActivity first = Robolectric.buildActivity(IntelligenceActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.et_companyName)).setText("顺达汽配");
        ((EditText) first.findViewById(R.id.et_phone)).setText("02088886666");
        ((EditText) first.findViewById(R.id.et_address)).setText("汽配城8号");
        AddressTest.chooseRegion(first, "广东", "广州", "白云区");
        IntelligenceNextActivity next = stepOne(first);
        for (int slot : new int[]{R.id.iv_yingyezhizhao, R.id.iv_yewumingpian, R.id.iv_dianzhaozhaopian,
                R.id.iv_bangongchangdi, R.id.iv_cangkuzhaopian}) {
            pick(next, slot);
        }
        // The server-side token is swapped for "expired" so the next send is refused, then
        // restored for the upload case.
        String token = StubServer.str(u, "token");
        u.addProperty("token", "expired");
        next.findViewById(R.id.tv_next).performClick();
        TestServer.await(() -> !next.loading.isShowing());
        // The refused token ends the wait with the login prompt.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        u.addProperty("token", token);
        next.findViewById(R.id.tv_next).performClick(); // the upload token is asked for at once
        // Going offline right after the click, while the upload token is being fetched, makes the
        // upload fail and ends the wait with the upload error toast.
        TestServer.offline();
        TestServer.await(() -> !next.loading.isShowing());
        TestServer.start();
        assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
        // Status is still "0", not the "1" a finished send sets, so neither attempt sent the
        // qualification.
        assertEquals("0", StubServer.str(sellerOf(u), "status"));
    }

    /** The job: a denied seller follows the message and sends again: what was sent before fills both steps, and only the new picture is uploaded. */
    @Test
    public void aDeniedSellerSendsAgainWithOneNewPicture() throws Exception {
        JsonObject u = TestServer.signIn("13900000062");
        // The seller row is inserted first and its fields set afterwards; the later reads of shop
        // check what the resend stored.
        JsonObject shop = new JsonObject();
        shop.addProperty("user_id", StubServer.str(u, "id"));
        TestServer.start().insert("sellers", shop);
        JsonObject pics = new JsonObject();
        for (String pic : new String[]{"pic_business_licence", "pic_organization_code", "pic_signboard", "pic_office", "pic_store"}) {
            // Each old picture value is its key with an "old-" prefix, so a replaced picture is
            // one whose value lost that prefix.
            pics.addProperty(pic, "old-" + pic);
        }
        shop.add("auth_pics", pics);
        // Status -1 with a status text marks the seller as denied; the two-level region stores a
        // one-space district.
        for (String[] f : new String[][]{{"company_name", "旧名"}, {"company_phone", "010-1234"}, {"province", "北京"},
                {"city", "海淀区"}, {"district", " "}, {"address", "中关村1号"}, {"status", "-1"}, {"status_text", "营业执照不清晰"}}) {
            shop.addProperty(f[0], f[1]);
        }
        // A "seller/denied" message leads its go button to step one of the qualification.
        Intent go = FinanceTest.followMessage(u, "seller/denied");
        assertEquals(IntelligenceActivity.class.getName(), go.getComponent().getClassName());
        IntelligenceActivity first = Robolectric.buildActivity(IntelligenceActivity.class, go).setup().get();
        // Nothing is typed here: step one is filled from the stored seller record, so stepOne can
        // go straight on.
        IntelligenceNextActivity next = stepOne(first);
        assertEquals("旧名", next.companyName);
        // Step two starts with the old store picture value as its upload path, so that slot is not
        // uploaded again.
        assertEquals("old-pic_store", next.cangkuzhaopian_path_up);
        pick(next, R.id.iv_yingyezhizhao);
        next.findViewById(R.id.tv_next).performClick();
        TestServer.await(next::isFinishing);
        JsonObject sent = shop.getAsJsonObject("auth_pics");
        // Status returns to "1" and the stored city is kept.
        assertEquals("1 海淀区", StubServer.str(shop, "status") + " " + StubServer.str(shop, "city"));
        assertEquals("old-pic_store", StubServer.str(sent, "pic_store"));
        // The licence was picked anew, so it was uploaded and stored without the "old-" prefix.
        assertEquals(false, StubServer.str(sent, "pic_business_licence").startsWith("old-"));
    }

    /** The user's shop record on the server. */
    static JsonObject sellerOf(JsonObject user) {
        // Linear scan of the sellers table; returns the first row whose user_id matches, or null
        // if none does.
        for (JsonObject o : TestServer.start().table("sellers")) {
            if (StubServer.str(user, "id").equals(StubServer.str(o, "user_id"))) {
                return o;
            }
        }
        return null;
    }
}
