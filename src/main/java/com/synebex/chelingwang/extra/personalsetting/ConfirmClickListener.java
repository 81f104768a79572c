/*
 * Handles a confirm click on the multi-image selector. When at least one image is in its result
 * list, it returns that list to the caller and closes the selector. With a null or empty list the
 * click does nothing and the selector stays open.
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * 确认按钮点击
 */
class ConfirmClickListener implements View.OnClickListener {

    final MultiImageSelectorActivity activity;

    ConfirmClickListener(MultiImageSelectorActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // 有图片之后，返回当前确定的图片
        if (activity.resultList != null && activity.resultList.size() > 0) {
            // 返回已选择的图片数据
            Intent data = new Intent();
            // The caller reads the chosen paths back under the "select_result" key.
            data.putStringArrayListExtra("select_result", activity.resultList);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
