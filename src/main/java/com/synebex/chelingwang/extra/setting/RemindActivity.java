/*
 * Its only code overrides the onCreate overload that takes a PersistableBundle, passing both
 * bundles to the superclass and setting no layout.
 */
package com.synebex.chelingwang.extra.setting;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.synebex.chelingwang.base.BaseActivity;

/**
 * 开启提醒
 */
public class RemindActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
