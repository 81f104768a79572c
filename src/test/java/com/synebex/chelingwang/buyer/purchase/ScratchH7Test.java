package com.synebex.chelingwang.buyer.purchase;

import android.content.Intent;
import android.support.v4.app.Fragment;
import com.google.gson.JsonObject;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScratchH7Test {
    @Test
    public void t() throws Exception {
        JsonObject buyer = TestServer.signIn("13900000701");
        PurchaseTest.order(buyer, "to_pay", "奥迪A4L");
        Intent intent = new Intent().putExtra("buyer", true).putExtra("item", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 30; i++) { ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(50); }
        System.out.println("H7 list=" + main.getSupportFragmentManager().getFragments());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView()!=null) { android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) f.getView().findViewById(com.synebex.chelingwang.R.id.vp); if (vp != null) System.out.println("H7 vp adapter=" + vp.getAdapter() + " children=" + vp.getChildCount() + " w=" + vp.getWidth() + " attached=" + vp.isAttachedToWindow() + " cur=" + vp.getCurrentItem() + " root=" + f.getView().getParent()); }
            System.out.println("H7 frag " + f + " visible=" + f.getUserVisibleHint() + " view=" + (f.getView() != null));
            if (f instanceof PurchaseFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) { System.out.println("H7   child " + c + " " + c.getTag() + " view=" + (c.getView()!=null) + " vis=" + c.getUserVisibleHint());
                  if (c.getView()!=null) { android.widget.ListView l = PurchaseTest.list(c); System.out.println("H7    count=" + l.getCount() + " adapter=" + l.getAdapter() + " nothing=" + c.getView().findViewById(com.synebex.chelingwang.R.id.tv_nothing).getVisibility()); } }
            }
        }
        System.out.println("H7 item=" + MainActivity.item + " model=" + MainActivity.model);
    }
}
