/*
 * Robolectric tests of the seller's shop screen against a local test server. Each test seeds a
 * signed-in seller's shop record with shop() and opens MyShopActivity through the settings screen
 * with openShop(). It then drives the UI and waits until the record shows the saved intro, logo or
 * business scope. Switching between TestServer.offline() and start() checks that failed requests
 * end in toast messages rather than crashes. pickLogo() feeds the album-pick and crop results that
 * a logo change needs before the confirm click.
 */
package com.synebex.chelingwang.seller.sales;

import static com.synebex.chelingwang.TestServer.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.setting.SettingActivity;
import com.synebex.chelingwang.seller.activity.ChoiceCarActivity;
import com.synebex.chelingwang.seller.activity.ChoiceCarExpandableActivity;
import com.synebex.chelingwang.seller.activity.ChoiceCarExpandableResultActivity;
import com.synebex.chelingwang.seller.activity.MyShopActivity;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.seller.bean.SeriesBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** A signed-in seller whose shop has the given logo and intro on the server. */
    static JsonObject shop(String phone, String logo, String intro) {
        // The seller id from this sign-in becomes the shop's user_id, linking the record to the
        // signed-in user.
        JsonObject u = TestServer.signIn(phone);
        JsonObject shop = new JsonObject();
        shop.addProperty("user_id", StubServer.str(u, "id"));
        shop.addProperty("logo", logo);
        shop.addProperty("intro", intro);
        // An empty sellerscopes array lets a test append scopes to the record before the shop
        // opens, as scopeScreensWithoutNetwork does.
        shop.add("sellerscopes", new JsonArray());
        // Callers read this returned object after the app saves, so their checks rely on it
        // reflecting those later server changes.
        return TestServer.start().insert("sellers", shop);
    }

    /** Opens the shop as a seller does: 设置 → 我的店铺. */
    static ActivityController<MyShopActivity> openShop(JsonObject shop) {
        // setup() takes the settings screen through create, start and resume, so its views exist
        // and can be clicked.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_shop).performClick();
        // The click only records the intent, and the shop activity is built from it so it gets
        // whatever extras SettingActivity put on it.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(MyShopActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity so tests can later deliver save
        // results through newIntent().
        return Robolectric.buildActivity(MyShopActivity.class, intent).setup();
    }

    @Test
    public void businessCardKeepsTheLogoThenUploadsANewOne() {
        JsonObject shop = shop("13900000901", "oldlogo", "老店");
        MyShopActivity a = openShop(shop).get();
        EditText intro = (EditText) a.findViewById(R.id.et_introduce);
        // The seeded intro must appear in the field before the edit, so the edit replaces loaded
        // text.
        TestServer.await(() -> intro.getText().toString().equals("老店"));

        intro.setText("专营奥迪配件");
        a.findViewById(R.id.tv_comfirm).performClick();
        TestServer.await(() -> "专营奥迪配件".equals(StubServer.str(shop, "intro")));
        // Saving only a new intro leaves the seeded logo unchanged.
        assertEquals("oldlogo", StubServer.str(shop, "logo"));

        pickLogo(a);
        a.findViewById(R.id.tv_comfirm).performClick();
        // Only a change away from oldlogo and a non-null value are checked, not the new logo's
        // exact value.
        TestServer.await(() -> !"oldlogo".equals(StubServer.str(shop, "logo")));
        assertNotNull(StubServer.str(shop, "logo"));
    }

    /** Picks a photo from the album and crops it as the new logo. */
    static void pickLogo(MyShopActivity a) {
        // This row opens a popup window, and its album entry starts the picker for a result.
        a.findViewById(R.id.rl_person_headerimg).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_album).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK with a content URI makes the activity start a crop intent, which is
        // checked next.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries a 150×150 bitmap under the data extra as the picked image.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
    }

    /** The shop info fails to load, then the logo upload fails: each ends in a message, not a crash. */
    @Test
    public void businessCardWithoutNetwork() {
        JsonObject shop = shop("13900000903", "oldlogo", "老店");
        // Going offline before the shop opens makes its first load fail.
        TestServer.offline();
        MyShopActivity a = openShop(shop).get();
        // loading is a static field of MyShopActivity; the wait ends once its dialog has closed.
        TestServer.await(() -> !MyShopActivity.loading.isShowing());
        assertEquals("您的网络有问题", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_introduce)).setText("专营奥迪配件");
        a.findViewById(R.id.tv_comfirm).performClick();
        // With the load failed, no logo is known, so confirming gives the empty-logo message even
        // though an intro is set.
        assertEquals("商家商标不能为空", ShadowToast.getTextOfLatestToast());

        // The server must be up for the logo pick and the confirm click.
        TestServer.start();
        pickLogo(a);
        a.findViewById(R.id.tv_comfirm).performClick(); // the upload token is asked for at once
        // Going offline right after the click makes the upload fail, so the error toast appears
        // and the record keeps oldlogo.
        TestServer.offline();
        TestServer.await(() -> !MyShopActivity.loading.isShowing());
        TestServer.start();
        assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
        assertEquals("oldlogo", StubServer.str(shop, "logo"));
    }

    /** Brands, a brand's series and saving a scope each report a failed request. */
    @Test
    public void scopeScreensWithoutNetwork() {
        JsonObject shop = shop("13900000904", null, "");
        JsonObject scope = new JsonObject();
        scope.addProperty("brand_id", "2");
        scope.addProperty("brand_name", "宝马");
        scope.add("series_ids", new JsonArray());
        // The scope for brand 2 with no series is in the record before the shop opens, so the
        // scope list shows one row.
        shop.getAsJsonArray("sellerscopes").add(scope);
        ActivityController<MyShopActivity> c = openShop(shop);
        MyShopActivity a = c.get();
        ((ViewPager) a.findViewById(R.id.vp)).setCurrentItem(1);
        ListView scopes = (ListView) a.findViewById(R.id.lv_scope);
        TestServer.await(() -> scopes.getCount() == 1);
        // Going offline only after the list has loaded makes each following screen's own request
        // fail.
        TestServer.offline();

        a.findViewById(R.id.tv_add).performClick();
        next(a, ChoiceCarActivity.class);
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed brand load, the latest dialog is no longer showing.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        // Resetting clears the last toast, so the next wait needs a new message rather than the
        // previous one.
        ShadowToast.reset();
        shadowOf(scopes).performItemClick(0);
        next(a, ChoiceCarExpandableResultActivity.class);
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        CarBean car = new CarBean();
        car.setId("2");
        car.setName("宝马");
        // A new intent carrying an empty series list and the brand, as a save from the series
        // screen would, makes the shop's save request fail.
        c.newIntent(new Intent(a, MyShopActivity.class).putExtra("SeriesBean", new ArrayList<SeriesBean>()).putExtra("carband", car));
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        // The server is started again at the end of the test.
        TestServer.start();
    }

    @Test
    public void addABrandThenEditItsSeries() {
        JsonObject shop = shop("13900000902", null, "");
        ActivityController<MyShopActivity> c = openShop(shop);
        MyShopActivity a = c.get();
        ((ViewPager) a.findViewById(R.id.vp)).setCurrentItem(1);
        ListView scopes = (ListView) a.findViewById(R.id.lv_scope);
        // An adapter on the scope list shows that the shop finished loading, even though the list
        // is empty.
        TestServer.await(() -> scopes.getAdapter() != null);

        a.findViewById(R.id.tv_add).performClick();
        ChoiceCarActivity brands = next(a, ChoiceCarActivity.class);
        ListView lv = (ListView) brands.findViewById(R.id.lv_car);
        TestServer.await(() -> lv.getCount() > 0);
        shadowOf(lv).performItemClick(1); // 宝马: two factories, one series each
        ChoiceCarExpandableActivity series = next(brands, ChoiceCarExpandableActivity.class);
        series.findViewById(R.id.tv_quanxuan).performClick();
        // The assert below expects both series, 201 and 202, after these clicks.
        series.findViewById(R.id.tv_baocun).performClick();
        series.findViewById(R.id.tv_baocun).performClick(); // back from the shop, saved again: no series twice
        Intent save = shadowOf(series).getNextStartedActivity();
        assertEquals(MyShopActivity.class.getName(), save.getComponent().getClassName());
        // The chosen series reach the shop as a new intent, delivered here through the controller.
        c.newIntent(save);
        TestServer.await(() -> scopes.getCount() == 1);
        JsonObject scope = shop.getAsJsonArray("sellerscopes").get(0).getAsJsonObject();
        assertEquals("宝马", StubServer.str(scope, "brand_name"));
        // The series ids are stored as strings in the order 201 then 202, each once despite the
        // two save clicks.
        assertEquals("[\"201\",\"202\"]", scope.get("series_ids").toString());

        shadowOf(scopes).performItemClick(0);
        ChoiceCarExpandableResultActivity edit = next(a, ChoiceCarExpandableResultActivity.class);
        ExpandableListView groups = (ExpandableListView) edit.findViewById(R.id.lv_expand);
        // Two groups, one per factory of this brand.
        TestServer.await(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        groups.expandGroup(1);
        // With group 0 collapsed, flat position 0 is group 0, 1 is group 1 and 2 is group 1's only
        // child, so this click hits that child.
        groups.performItemClick(null, 2, 0); // 宝马(进口) > 宝马X5: unticked
        edit.findViewById(R.id.tv_baocun).performClick();
        edit.findViewById(R.id.tv_baocun).performClick();
        c.newIntent(shadowOf(edit).getNextStartedActivity());
        // Only 201 remains, so the unticked child is series 202.
        TestServer.await(() -> shop.getAsJsonArray("sellerscopes").get(0).getAsJsonObject().get("series_ids").toString().equals("[\"201\"]"));
    }
}
