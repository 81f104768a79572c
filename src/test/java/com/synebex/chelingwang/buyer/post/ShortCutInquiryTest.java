/*
 * Robolectric tests for the shortcut inquiry, where a buyer sends a free-text request with
 * optional photos and a voice clip for a car found by VIN. The class also provides helpers reused
 * by QuickInquiryTest: buyer sets up a signed-in user with a default address, byVin runs the VIN
 * lookup, and lastInquiry reads the newest stored inquiry. Tests change state on the stub server,
 * its tables ("users", "addresses", "inquiries") and its uploads, and they switch the network with
 * TestServer.offline and TestServer.start. Tests that go offline call start again before they end,
 * so later steps and tests see a working server. Screens are built from the intents the previous
 * screen recorded, and picker and gallery results are delivered by hand.
 */
package com.synebex.chelingwang.buyer.post;

import static com.synebex.chelingwang.buyer.post.ChooseCarTest.carDialog;
import static com.synebex.chelingwang.buyer.post.ChooseCarTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.synebex.chelingwang.TestServer.next;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutFillInActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutIndexActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutOrderActivity;
import com.synebex.chelingwang.extra.LoginActivity;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.extra.personalsetting.MultiImageSelectorActivity;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.widget.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShortCutInquiryTest {

    /** A signed-in buyer with a default address on the server. */
    static JsonObject buyer(String phone) {
        // signIn gives the user row; its id links the address row built here to the user.
        JsonObject u = TestServer.signIn(phone);
        JsonObject a = new JsonObject();
        a.addProperty("user_id", StubServer.str(u, "id"));
        a.addProperty("name", "张三");
        a.addProperty("mobile", phone);
        a.addProperty("province", "广东省");
        a.addProperty("city", "深圳市");
        a.addProperty("district", "南山区");
        a.addProperty("address", "科技园1号");
        // is_default is stored as the string "true", not a JSON boolean.
        a.addProperty("is_default", "true");
        TestServer.start().insert("addresses", a);
        // Granting camera, microphone and storage lets the fill-in's photo and record buttons run
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return u;
    }

    /** Finds the car of the VIN on the index screen and confirms it; the screen then started. */
    static Intent byVin(Activity index, String vin) {
        ((EditText) index.findViewById(R.id.et_vin)).setText(vin);
        // Search looks up the typed VIN; confirming the car dialog starts the next screen.
        index.findViewById(R.id.tv_search).performClick();
        carDialog().findViewById(R.id.tv_confirm).performClick();
        // getNextStartedActivity removes the intent from the queue, so the caller owns the only
        // copy.
        return shadowOf(index).getNextStartedActivity();
    }

    static ArrayList<String> photos(int n) throws IOException {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    /** Taps "upload photo" and picks the photos in the image picker. */
    static void pickPhotos(ShortCutFillInActivity fill, ArrayList<String> paths) {
        fill.findViewById(R.id.btn_pic).performClick();
        Intent picker = shadowOf(fill).getNextStartedActivity();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // Answers the picker as a successful selection, with the paths under the "select_result"
        // key.
        shadowOf(fill).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
    }

    /** Holds the record button for three seconds. */
    static void record(ShortCutFillInActivity fill) {
        View button = fill.findViewById(R.id.btn_record);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The order screen the fill-in started, with the microphone's clip written where the recorder put it. */
    static ShortCutOrderActivity order(ShortCutFillInActivity fill) throws IOException {
        // Consumes the intent the fill-in started on its next tap.
        Intent intent = shadowOf(fill).getNextStartedActivity();
        if (intent.getStringExtra("voicePath") != null) {
            // Puts three bytes at voicePath so a file exists there when the order screen uploads
            // the clip.
            try (FileOutputStream out = new FileOutputStream(intent.getStringExtra("voicePath"))) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        return Robolectric.buildActivity(ShortCutOrderActivity.class, intent).setup().get();
    }

    static JsonObject lastInquiry() {
        // The newest inquiry is the last row in the table; with no rows, get(-1) throws.
        List<JsonObject> all = TestServer.start().table("inquiries");
        return all.get(all.size() - 1);
    }

    @Test
    public void postAnInquiryWithTextPhotosAndVoice() throws IOException {
        JsonObject u = buyer("13900000061");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shortcut entry starts the index screen, which next() builds for byVin.
        main.findViewById(R.id.tv_shortcut).performClick();
        Intent intent = byVin(next(main, ShortCutIndexActivity.class), "LFV3A24G5G3000001");
        // The VIN lookup's car reaches the fill-in as the "carBean" extra, here with id 10101.
        assertEquals("10101", ((CarBean) intent.getSerializableExtra("carBean")).getId());
        ShortCutFillInActivity fill = Robolectric.buildActivity(ShortCutFillInActivity.class, intent).setup().get();
        assertEquals("VIN码：LFV3A24G5G3000001", text(fill.getWindow().getDecorView(), R.id.tv_VIN));
        ((EditText) fill.findViewById(R.id.et_paijian)).setText("左前门把手");
        pickPhotos(fill, photos(2));
        // The button counts the photos against the limit: two of nine.
        assertEquals("上传照片（2/9)", text(fill.getWindow().getDecorView(), R.id.btn_pic));
        record(fill);
        assertEquals("3.0″", text(fill.getWindow().getDecorView(), R.id.btn_play));
        fill.findViewById(R.id.tv_next).performClick();

        ShortCutOrderActivity order = order(fill);
        TestServer.await(() -> order.findViewById(R.id.rl_address).getVisibility() == View.VISIBLE);
        assertEquals("张三 广东省深圳市南山区科技园1号", text(order.getWindow().getDecorView(), R.id.tv_name) + " "
                + text(order.getWindow().getDecorView(), R.id.tv_addAddress));
        order.findViewById(R.id.rb_ordinary).performClick();
        order.findViewById(R.id.tv_next).performClick();
        TestServer.await(order::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());

        JsonObject q = lastInquiry();
        // address_area holds only province and city, and status is "inquiring" after posting.
        assertEquals(StubServer.str(u, "id") + " DIY 左前门把手 LFV3A24G5G3000001 普通发票 广东省深圳市 101 inquiring",
                String.join(" ", StubServer.str(q, "buyer_id"), StubServer.str(q, "part_type"), StubServer.str(q, "description"),
                        StubServer.str(q, "vin"), StubServer.str(q, "invoice_type_text"), StubServer.str(q, "address_area"),
                        StubServer.str(q, "series_id"), StubServer.str(q, "status")));
        assertEquals(2, q.getAsJsonArray("pictures").size());
        // At least three uploads are expected, the two photos and the clip, and the clip's
        // reference is stored under audio.
        assertTrue(TestServer.start().uploads.size() >= 3 && !StubServer.str(q, "audio").isEmpty());
        // the buyer's open inquiries list it
        InquiryActivity sheet = Robolectric.buildActivity(InquiryActivity.class).setup().get();
        // The pull-to-refresh list adds header views, so rows are counted on the wrapped adapter,
        // which must hold exactly this one inquiry.
        ListView rows = ((PullToRefreshListView) sheet.findViewById(R.id.lv_inquiry)).getRefreshableView();
        TestServer.await(() -> ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 1);
        View row = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getView(0, null, rows);
        assertEquals("一汽-大众奥迪  2016款35 TFSI 自动标准型 左前门把手", text(row, R.id.tv_carName) + " " + text(row, R.id.tv_name));
    }

    @Test
    public void anUnknownVinIsReported() {
        // Makes sure the server is up before the lookup.
        TestServer.start();
        ShortCutIndexActivity index = Robolectric.buildActivity(ShortCutIndexActivity.class).setup().get();
        ((EditText) index.findViewById(R.id.et_vin)).setText("LFV3A24G5G3999999");
        index.findViewById(R.id.tv_search).performClick();
        // A VIN the server does not know gives the not-found toast; offline, the same search gives
        // the network toast.
        TestServer.await(() -> "未找到该VIN码对应的车型".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.offline();
        index.findViewById(R.id.tv_search).performClick();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        // Restarts the server so later tests are not left offline.
        TestServer.start();
    }

    @Test
    public void theFillInAsksForContentAVinAndALogin() {
        TestServer.start();
        CarBean car = new CarBean();
        car.setName("华晨宝马  2016款320Li 时尚型");
        // The car has only a name and the VIN extra is "0", so the VIN must be typed on the
        // fill-in screen.
        Intent intent = new Intent().putExtra("carBean", car).putExtra("vin", "0");
        ShortCutFillInActivity fill = Robolectric.buildActivity(ShortCutFillInActivity.class, intent).setup().get();
        fill.findViewById(R.id.tv_next).performClick();
        // With no one signed in, next opens the login screen first.
        assertEquals(LoginActivity.class.getName(), shadowOf(fill).getNextStartedActivity().getComponent().getClassName());
        buyer("13900000062");
        fill.findViewById(R.id.tv_next).performClick();
        assertEquals("您的内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) fill.findViewById(R.id.et_paijian)).setText("后视镜");
        ((EditText) fill.findViewById(R.id.et_vin)).setText("LBVPH1103GSK0000");
        fill.findViewById(R.id.tv_next).performClick();
        assertEquals("请输入正确的VIN码", ShadowToast.getTextOfLatestToast());
        ((EditText) fill.findViewById(R.id.et_vin)).setText("LBVPH1103GSK00002");
        fill.findViewById(R.id.tv_next).performClick();
        Intent order = shadowOf(fill).getNextStartedActivity();
        // The order intent carries the typed VIN and request text as extras.
        assertEquals("LBVPH1103GSK00002 后视镜", order.getStringExtra("vin") + " " + order.getStringExtra("request"));
    }

    @Test
    public void aPhotoRemovedInTheGalleryLeavesTheInquiry() throws IOException {
        buyer("13900000063");
        CarBean car = new CarBean();
        car.setName("上汽大众  2016款1.8TSI DSG 尊荣版");
        Intent intent = new Intent().putExtra("carBean", car).putExtra("vin", "LSVCH6A4XGN000003");
        ShortCutFillInActivity fill = Robolectric.buildActivity(ShortCutFillInActivity.class, intent).setup().get();
        pickPhotos(fill, photos(2));
        // the button goes on adding photos once there are some
        pickPhotos(fill, photos(3));
        ((android.widget.GridView) fill.findViewById(R.id.gv_img)).performItemClick(null, 1, 0);
        Intent open = shadowOf(fill).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        assertEquals("2/3", text(gallery.getWindow().getDecorView(), R.id.tv_num));
        // Deletes the shown photo, then returns, and the gallery's result goes back to the
        // fill-in.
        gallery.findViewById(R.id.tv_delete).performClick();
        gallery.findViewById(R.id.iv_return).performClick();
        shadowOf(fill).receiveResult(open, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals("上传照片（2/9)", text(fill.getWindow().getDecorView(), R.id.btn_pic));
        ((EditText) fill.findViewById(R.id.et_paijian)).setText("尾灯");
        fill.findViewById(R.id.tv_next).performClick();
        List<String> sent = shadowOf(fill).getNextStartedActivity().getStringArrayListExtra("photosPath");
        // Only photo0 and photo2 remain, in order; photos(3) rebuilds the same paths for the
        // comparison.
        assertEquals(List.of(photos(3).get(0), photos(3).get(2)), sent);
    }

    @Test
    public void aRefusedInquiryIsSentAgainWithItsPhotosOnce() throws IOException {
        JsonObject u = buyer("13900000064");
        CarBean car = new CarBean();
        car.setId("40101");
        car.setName("上汽大众  2016款1.8TSI DSG 尊荣版");
        car.setLogo("brand/vw.png");
        // The order screen is built directly with one photo and no voicePath, so no clip is
        // uploaded.
        Intent intent = new Intent().putExtra("carBean", car).putExtra("request", "雨刮片").putExtra("photosPath", photos(1));
        ShortCutOrderActivity order = Robolectric.buildActivity(ShortCutOrderActivity.class, intent).setup().get();
        TestServer.await(() -> order.findViewById(R.id.rl_address).getVisibility() == View.VISIBLE);
        List<JsonObject> addresses = TestServer.start().table("addresses");
        JsonObject address = addresses.get(addresses.size() - 1);
        // Taking the buyer's address out of the table makes the first submit fail with the
        // empty-address toast.
        addresses.remove(address);
        order.findViewById(R.id.tv_next).performClick();
        TestServer.await(() -> "收货地址不能为空".equals(ShadowToast.getTextOfLatestToast()));
        // Puts the same row back so the second submit finds the address.
        addresses.add(address);
        order.findViewById(R.id.tv_next).performClick();
        TestServer.await(order::isFinishing);
        JsonObject q = lastInquiry();
        // After one failed and one successful submit, the inquiry still has one picture and an
        // empty audio value, which gives the trailing space in the expected string.
        assertEquals(StubServer.str(u, "id") + " 1 ", StubServer.str(q, "buyer_id") + " " + q.getAsJsonArray("pictures").size()
                + " " + StubServer.str(q, "audio"));
    }

    /** Submits an order screen for the photos and clip with the token the server then knows (null: the network
     *  down); its last toast. */
    static String submit(JsonObject u, String token, ArrayList<String> photos, String voice) {
        // Uses the same car and request as the test above; photos and voice may each be null.
        CarBean car = new CarBean();
        car.setId("40101");
        car.setName("上汽大众  2016款1.8TSI DSG 尊荣版");
        car.setLogo("brand/vw.png");
        Intent intent = new Intent().putExtra("carBean", car).putExtra("request", "雨刮片").putExtra("photosPath", photos)
                .putExtra("voicePath", voice);
        ShortCutOrderActivity order = Robolectric.buildActivity(ShortCutOrderActivity.class, intent).setup().get();
        TestServer.await(() -> order.findViewById(R.id.rl_address).getVisibility() == View.VISIBLE);
        // The real token is kept so it can be restored after this one submit.
        String kept = StubServer.str(u, "token");
        if (token == null) {
            TestServer.offline();
        } else {
            // Changing the token on the server's user row makes the token the app sends stop
            // matching.
            u.addProperty("token", token);
        }
        // Clears old toasts so the wait below only sees one from this submit.
        ShadowToast.reset();
        order.findViewById(R.id.tv_next).performClick();
        // Waits for a toast and for the progress dialog to close, so each failure is shown to end
        // the progress.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing());
        // Brings the server back and restores the token in every case, so the next submit starts
        // from a working setup.
        TestServer.start();
        u.addProperty("token", kept);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachFailureOfTheSubmitClosesTheProgressWithAMessage() throws IOException {
        JsonObject u = buyer("13900000065");
        String token = StubServer.str(u, "token");
        ArrayList<String> photos = photos(1);
        // A path with ".gone" added names a file that does not exist, so its upload fails.
        ArrayList<String> gone = new ArrayList<String>(List.of(photos.get(0) + ".gone"));
        // The PNG path serves as the clip because any existing file can be uploaded.
        String clip = photos.get(0);
        assertEquals("请先登录 请先登录", submit(u, "expired", photos, clip) + " " + submit(u, "expired", photos, null));
        assertEquals("图片上传失败 图片上传失败", submit(u, token, gone, clip) + " " + submit(u, token, gone, null));
        // A missing clip gives the voice message even when no photos are sent.
        assertEquals("语音上传失败 语音上传失败", submit(u, token, photos, clip + ".gone") + " " + submit(u, token, null, clip + ".gone"));
        assertEquals("您的网络有问题", submit(u, null, null, null));
    }
}
