/*
 * Walks the buyer's car picker under Robolectric against the stub server: brand list, then
 * factories with nested series lists, then models. Each next screen is built by hand from the
 * intent the previous one started. The choose helper chains these steps. The first test sends the
 * chosen model back to the screen that asked and follows its confirm dialog into the fill-in
 * screen. The other tests check the toasts for a series without models and for a network failure
 * while TestServer.offline is in force.
 */
package com.synebex.chelingwang.buyer.post;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.synebex.chelingwang.TestServer.next;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.buyer.shortcut.ShortCutByClassActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutChoiceCarActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutChoiceCarFactoryActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutChoiceCarSeriesActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutFillInActivity;
import com.synebex.chelingwang.seller.bean.CarBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseCarTest {

    /** The car confirmation dialog once it shows. */
    static Dialog carDialog() {
        // Waits for a dialog that is showing and holds the confirm button, so an earlier or
        // dismissed dialog cannot match.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Brand, factory row, series and model, from the brand list to the model tapped. */
    static Intent choose(ShortCutChoiceCarActivity brands, int brand, int factory, int series, int model) {
        ListView lv = brands.findViewById(R.id.lv_car);
        // The brand list is expected to hold five rows once loaded.
        TestServer.await(() -> lv.getAdapter().getCount() == 5);
        shadowOf(lv).performItemClick(brand);
        ShortCutChoiceCarFactoryActivity factories = next(brands, ShortCutChoiceCarFactoryActivity.class);
        ListView rows = factories.findViewById(R.id.lv_car);
        // getChildAt indexes the views currently laid out, so factory must be a visible row; its
        // series list is an inner ListView.
        ListView seriesList = rows.getChildAt(factory).findViewById(R.id.lv_seriesBeans);
        seriesList.performItemClick(null, series, 0);
        ShortCutChoiceCarSeriesActivity models = next(factories, ShortCutChoiceCarSeriesActivity.class);
        ListView lvModels = models.findViewById(R.id.lv_car);
        // Waits until the position to tap exists.
        TestServer.await(() -> lvModels.getAdapter().getCount() > model);
        shadowOf(lvModels).performItemClick(model);
        // Returns the intent the models screen starts on the tap, without building that screen.
        return shadowOf(models).getNextStartedActivity();
    }

    @Test
    public void aModelChosenByBrandFactoryAndSeriesGoesBackToTheScreenThatAsked() {
        TestServer.start();
        ActivityController<ShortCutByClassActivity> byClass = Robolectric.buildActivity(ShortCutByClassActivity.class).setup();
        byClass.get().findViewById(R.id.et_classofcar).performClick();
        ShortCutChoiceCarActivity brands = next(byClass.get(), ShortCutChoiceCarActivity.class);
        ListView lv = brands.findViewById(R.id.lv_car);
        TestServer.await(() -> lv.getAdapter().getCount() == 5);
        // by letter, the letter shown on the first brand of each
        View second = lv.getAdapter().getView(1, null, lv);
        View third = lv.getAdapter().getView(2, null, lv);
        assertEquals("B 宝马 " + View.GONE, text(second, R.id.tv_first) + " " + text(second, R.id.tv_carName) + " "
                + third.findViewById(R.id.tv_first).getVisibility());

        Intent back = choose(brands, 1, 0, 0, 0);
        // The result returns to the asking screen with CLEAR_TOP and SINGLE_TOP, so it goes to the
        // existing screen; newIntent plays that delivery.
        assertEquals(ShortCutByClassActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        byClass.newIntent(back);
        Dialog dialog = carDialog();
        assertEquals("华晨宝马  2016款320Li 时尚型", text(dialog.getWindow().getDecorView(), R.id.tv_carName));
        dialog.findViewById(R.id.tv_confirm).performClick();
        Intent fillIn = shadowOf(byClass.get()).getNextStartedActivity();
        assertEquals(ShortCutFillInActivity.class.getName(), fillIn.getComponent().getClassName());
        // The fill-in screen receives the chosen car bean, expected with id 20101, and a vin extra
        // of 0.
        assertEquals("20101 0", ((CarBean) fillIn.getSerializableExtra("carBean")).getId() + " " + fillIn.getStringExtra("vin"));
    }

    @Test
    public void aSeriesWithoutModelsSaysSo() {
        TestServer.start();
        // With type=quick, the brand screen is built directly, without the by-class screen.
        Intent intent = new Intent().putExtra("type", "quick");
        ShortCutChoiceCarActivity brands = Robolectric.buildActivity(ShortCutChoiceCarActivity.class, intent).setup().get();
        ListView lv = brands.findViewById(R.id.lv_car);
        TestServer.await(() -> lv.getAdapter().getCount() == 5);
        shadowOf(lv).performItemClick(1);
        ShortCutChoiceCarFactoryActivity factories = next(brands, ShortCutChoiceCarFactoryActivity.class);
        ((ListView) ((ListView) factories.findViewById(R.id.lv_car)).getChildAt(1).findViewById(R.id.lv_seriesBeans))
                .performItemClick(null, 0, 0);
        // Factory row 1's first series has no models, so the models screen must show the no-models
        // toast.
        next(factories, ShortCutChoiceCarSeriesActivity.class);
        TestServer.await(() -> "暂无车型".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNetworkFailureIsReportedOnTheBrandsAndTheModels() {
        TestServer.start();
        Intent intent = new Intent().putExtra("type", "quick");
        ShortCutChoiceCarActivity brands = Robolectric.buildActivity(ShortCutChoiceCarActivity.class, intent).setup().get();
        ListView lv = brands.findViewById(R.id.lv_car);
        TestServer.await(() -> lv.getAdapter().getCount() == 5);
        shadowOf(lv).performItemClick(1);
        ShortCutChoiceCarFactoryActivity factories = next(brands, ShortCutChoiceCarFactoryActivity.class);
        // The app goes offline before the series tap, so the models request fails.
        TestServer.offline();
        ((ListView) ((ListView) factories.findViewById(R.id.lv_car)).getChildAt(0).findViewById(R.id.lv_seriesBeans))
                .performItemClick(null, 0, 0);
        next(factories, ShortCutChoiceCarSeriesActivity.class);
        // The failure must both show the toast and close the loading dialog.
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        // Clearing the toasts means the next await can only match a new toast from the fresh brand
        // screen.
        ShadowToast.reset();
        Robolectric.buildActivity(ShortCutChoiceCarActivity.class, intent).setup();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        // Points the app back at the server for later tests.
        TestServer.start();
    }
}
