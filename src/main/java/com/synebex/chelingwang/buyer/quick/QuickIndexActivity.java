package com.synebex.chelingwang.buyer.quick;

import android.app.Activity;

import com.squareup.okhttp.Callback;
import com.synebex.chelingwang.buyer.shortcut.VinIndexActivity;

/**
 * Start of a quick inquiry: the car is found from its VIN, or picked by class
 * (QuickByClassActivity). The found car is confirmed in a dialog and goes with the VIN to
 * QuickFillInActivity.
 */
public class QuickIndexActivity extends VinIndexActivity {

    @Override
    protected Class<? extends Activity> byClass() {
        return QuickByClassActivity.class;
    }

    @Override
    protected Class<? extends Activity> fillIn() {
        return QuickFillInActivity.class;
    }

    @Override
    protected Callback vinCallback() {
        return new QuickIndexActivity$5(this);
    }
}
