package com.synebex.chelingwang.buyer.shortcut;

import android.app.Activity;

import com.squareup.okhttp.Callback;

/**
 * Start of a shortcut inquiry: the car is found from its VIN, or picked by class
 * (ShortCutByClassActivity). The found car is confirmed in a dialog and goes with the VIN to
 * ShortCutFillInActivity.
 */
public class ShortCutIndexActivity extends VinIndexActivity {

    @Override
    protected Class<? extends Activity> byClass() {
        return ShortCutByClassActivity.class;
    }

    @Override
    protected Class<? extends Activity> fillIn() {
        return ShortCutFillInActivity.class;
    }

    @Override
    protected Callback vinCallback() {
        return new ShortCutIndexCallback(this);
    }
}
