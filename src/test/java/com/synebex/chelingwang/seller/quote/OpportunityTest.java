/*
 * Tests the seller side's quote hall on the home screen and the opportunity filter flow, using the
 * inquiry, offer and page helpers shared from QuoteListTest. hall opens the quote tab and waits
 * for a QuoteFragment that has a view; its pager holds the quotes-to-make page at 0 and the
 * opportunities page at 1. cells and add read a page's grid and follow its add button to the
 * screen that button starts. MainActivity.model is static and outlives a test, so the After method
 * puts it back to 0.
 */
package com.synebex.chelingwang.seller.quote;

import static com.synebex.chelingwang.seller.quote.QuoteListTest.inquiry;
import static com.synebex.chelingwang.seller.quote.QuoteListTest.inquiryOf;
import static com.synebex.chelingwang.seller.quote.QuoteListTest.page;
import static com.synebex.chelingwang.seller.quote.QuoteListTest.pick;
import static com.synebex.chelingwang.seller.quote.QuoteListTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.buyer.shortcut.ShortCutChoiceCarActivity;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.seller.opportunity.AreaChoiceListActivity;
import com.synebex.chelingwang.seller.opportunity.OpportunityFilterActivity;
import com.synebex.chelingwang.seller.opportunity.OpportunityResultActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYDetailActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;
import com.synebex.chelingwang.seller.quote.fragement.QuoteFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OpportunityTest {

    @After
    public void backToTheBuyerSide() {
        MainActivity.model = 0;
    }

    /** The quote hall of the home screen (its pager: quotes to make, opportunities). */
    static ViewPager hall(MainActivity main) {
        main.findViewById(R.id.tv_quote).performClick();
        // A one-element array lets the lambda below hand its find back to this method.
        Fragment[] found = new Fragment[1];
        TestServer.await(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // The fragment can be attached before its view exists, so only a QuoteFragment
                // with a view is kept, and the await repeats until one appears.
                found[0] = f instanceof QuoteFragment && f.getView() != null ? f : found[0];
            }
            return found[0] != null;
        });
        return (ViewPager) found[0].getView().findViewById(R.id.vp);
    }

    static Adapter cells(Fragment page) {
        return ((GridView) page.getView().findViewById(R.id.gv_img)).getAdapter();
    }

    /** Taps the cell's button and returns the screen it opens. */
    static Intent add(Activity host, Adapter cells, int i) {
        // getView with no recycled view and no parent builds a fresh row, whose add button is then
        // clicked.
        cells.getView(i, null, null).findViewById(R.id.tv_add).performClick();
        // Peeking waits for the start without consuming it; the next line then takes it.
        TestServer.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void quoteHallPicksUpAnOpportunityThenPagesTheInquiriesToQuote() throws Exception {
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A guest with nothing to quote gets the no-more toast from the more button.
        page(hall(guest), 0).getView().findViewById(R.id.tv_more).performClick();
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        JsonObject seller = TestServer.signIn("13900000804");
        JsonObject open = inquiry("DIY", "浙江宁波");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager hall = hall(main);
        Fragment toQuote = page(hall, 0);
        View more = toQuote.getView().findViewById(R.id.tv_more);
        // With no picked inquiries yet, the more button is hidden.
        TestServer.await(() -> more.getVisibility() == View.GONE);

        hall.getRootView().findViewById(R.id.rb_opport).performClick();
        // The home bar rl_bar hides on the opportunities tab and shows again on the quote tab.
        assertEquals(View.GONE, MainActivity.rl_bar.getVisibility());
        Fragment chances = page(hall, 1);
        TestServer.await(() -> cells(chances).getCount() > 0);
        assertEquals("奥迪A4L DIY", text(cells(chances).getView(0, null, null), R.id.tv_partName));
        Intent quote = add(main, cells(chances), 0);
        assertEquals(QuoteDIYDetailActivity.class.getName(), quote.getComponent().getClassName());
        String offerId = ((OfferPartBean) quote.getSerializableExtra("OfferPartBean")).getId();
        // The offer made by tapping add points at the open inquiry.
        assertEquals(StubServer.str(open, "id"), StubServer.str(QuoteListTest.offer(offerId), "inquiry_id"));
        // Eleven inquiries are then waiting to be quoted: these ten plus the one taken from the
        // opportunities page. The first fetch shows 10 and keeps more visible, one click loads the
        // eleventh, and the next click gets the no-more toast.
        for (int i = 0; i < 10; i++) {
            pick(seller, inquiry("NEW", "广东广州", "件" + i));
        }

        hall.getRootView().findViewById(R.id.rb_quote).performClick();
        assertEquals(View.VISIBLE, MainActivity.rl_bar.getVisibility());
        TestServer.await(() -> cells(toQuote).getCount() == 10);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        TestServer.await(() -> cells(toQuote).getCount() == 11);
        more.performClick();
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opportunitiesAreFilteredByAreaCarAndPartType() {
        TestServer.signIn("13900000805");
        // Only wanted matches area 广东深圳, car s805 and type DIY at once; the other three each
        // differ in type, car or area.
        JsonObject wanted = inquiryOf("DIY", "广东深圳", "s805");
        inquiryOf("NEW", "广东深圳", "s805", "大灯");
        inquiryOf("DIY", "广东深圳", "s806");
        inquiryOf("DIY", "浙江杭州", "s805");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager hall = hall(main);
        hall.getRootView().findViewById(R.id.rb_opport).performClick();
        Fragment chances = page(hall, 1);
        chances.getView().findViewById(R.id.tv_shaixuan).performClick();
        Intent filterIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(OpportunityFilterActivity.class.getName(), filterIntent.getComponent().getClassName());
        ActivityController<OpportunityFilterActivity> c = Robolectric.buildActivity(OpportunityFilterActivity.class, filterIntent).setup();
        OpportunityFilterActivity filter = c.get();
        CarBean car = new CarBean();
        car.setName("宝马X5");
        // A car arrives before reset is pressed, so the assertion after the area round trip shows
        // reset returned both area and car to their defaults.
        c.newIntent(new Intent(filter, OpportunityFilterActivity.class).putExtra("carBean", car));
        filter.findViewById(R.id.btn_reset).performClick();

        filter.findViewById(R.id.rl_area).performClick();
        Intent areaIntent = shadowOf(filter).getNextStartedActivity();
        // The filter is paused while the area screen is open and resumed after its result, as it
        // would be on a real return.
        c.pause();
        AreaChoiceListActivity areas = Robolectric.buildActivity(AreaChoiceListActivity.class, areaIntent).setup().get();
        // Returning without choosing still yields a result intent, and the filter keeps showing
        // 全国.
        areas.findViewById(R.id.iv_return).performClick();
        shadowOf(filter).receiveResult(areaIntent, Activity.RESULT_OK, shadowOf(areas).getResultIntent());
        c.resume();
        assertEquals("全国 全部", text(filter.getWindow().getDecorView(), R.id.tv_area) + " " + text(filter.getWindow().getDecorView(), R.id.tv_car));
        areas = Robolectric.buildActivity(AreaChoiceListActivity.class, areaIntent).setup().get();
        ListView list = (ListView) areas.findViewById(R.id.lv_area);
        TestServer.await(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only the 广东 深圳 row is checked, so confirming reports exactly one area.
            list.setItemChecked(i, list.getAdapter().getItem(i).equals("广东 深圳"));
        }
        areas.findViewById(R.id.tv_comfirm).performClick();
        shadowOf(filter).receiveResult(areaIntent, Activity.RESULT_OK, shadowOf(areas).getResultIntent());
        assertEquals("已选择1个区域", text(filter.getWindow().getDecorView(), R.id.tv_area));

        filter.findViewById(R.id.rl_car).performClick();
        Intent cars = shadowOf(filter).getNextStartedActivity();
        assertEquals(ShortCutChoiceCarActivity.class.getName(), cars.getComponent().getClassName());
        assertEquals("opportunity", cars.getStringExtra("type"));
        car = new CarBean();
        car.setId("s805");
        car.setName("一汽奥迪A4L");
        // The car choice comes back through onNewIntent with a carBean extra, not as an activity
        // result.
        c.newIntent(new Intent(filter, OpportunityFilterActivity.class).putExtra("carBean", car));
        assertEquals("一汽奥迪A4L", text(filter.getWindow().getDecorView(), R.id.tv_car));
        filter.findViewById(R.id.rb_diy).performClick();
        // DIY is selected just before confirm, completing the three filters the wanted inquiry
        // matches.
        filter.findViewById(R.id.tv_comfirm).performClick();

        Intent resultIntent = shadowOf(filter).getNextStartedActivity();
        OpportunityResultActivity result = Robolectric.buildActivity(OpportunityResultActivity.class, resultIntent).setup().get();
        Adapter found = ((GridView) result.findViewById(R.id.gv_img)).getAdapter();
        // Exactly one grid cell means only the wanted inquiry passed the filters, which the offer
        // id below confirms.
        TestServer.await(() -> found.getCount() == 1);
        Intent quote = add(result, found, 0);
        assertEquals(QuoteDIYDetailActivity.class.getName(), quote.getComponent().getClassName());
        String offerId = ((OfferPartBean) quote.getSerializableExtra("OfferPartBean")).getId();
        assertEquals(StubServer.str(wanted, "id"), StubServer.str(QuoteListTest.offer(offerId), "inquiry_id"));

        TestServer.offline();
        // A second result screen built while offline must report the network toast instead of
        // results.
        Robolectric.buildActivity(OpportunityResultActivity.class, resultIntent).setup();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.start();
    }
}
