/*
 * Handles a cancel click on the multi-image selector by closing it with a cancelled result, so the
 * caller receives no selection data.
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.app.Activity;
import android.view.View;

/**
 * 取消按钮点击
 */
class CancelClickListener implements View.OnClickListener {

    final MultiImageSelectorActivity activity;

    CancelClickListener(MultiImageSelectorActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
