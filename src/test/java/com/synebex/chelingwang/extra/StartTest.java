/*
 * Checks app start and the home screen's modes. The welcome screen forwards to the home screen
 * after a delay. MainActivity picks its buyer or seller side and page from intent extras, both
 * when created and when it receives a new intent. The side and page sit in static fields
 * MainActivity.model and MainActivity.item, which the test reads directly: 1 is the seller side
 * and 0 the buyer side.
 */
package com.synebex.chelingwang.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheHomeScreen() {
        TestServer.start();
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("示例网", w.getApplicationInfo().loadLabel(w.getPackageManager()).toString());
        // Advancing the main looper by two seconds runs the welcome screen's delayed step, after
        // which it has finished and started the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(w.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsTheSideAndPageThatAMessageAsksFor() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("seller", true).putExtra("item", 4)).setup();
        MainActivity a = c.get();
        assertEquals(1, MainActivity.model);
        assertEquals(4, MainActivity.item);
        assertTrue(a.findViewById(R.id.tv_seller).isSelected());

        // A new intent with inquiries=true and item=1 switches the running screen to the buyer
        // side, page 1, without recreating it.
        c.newIntent(new Intent().putExtra("inquiries", true).putExtra("item", 1));
        assertEquals(0, MainActivity.model);
        assertEquals(1, MainActivity.item);
        assertTrue(a.findViewById(R.id.tv_buyer).isSelected());

        // Tapping the tabs changes model in the same way the extras do.
        a.findViewById(R.id.tv_seller).performClick();
        assertEquals(1, MainActivity.model);
        a.findViewById(R.id.tv_buyer).performClick();
        assertEquals(0, MainActivity.model);
        // the buyer page, built anew, holds its own two pages
        shadowOf(Looper.getMainLooper()).idle();
        Fragment bills = a.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        // The buyer fragment placed in fl_content holds exactly two child fragments.
        assertEquals(2, bills.getChildFragmentManager().getFragments().size());
        a.findViewById(R.id.iv_menu).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_menu).getVisibility());
        // Back while the menu is open hides the menu instead of leaving the home screen.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.fl_menu).getVisibility());
    }
}
