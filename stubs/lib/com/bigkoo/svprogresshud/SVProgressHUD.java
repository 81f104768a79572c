// Stand-in for SVProgressHUD (com.bigkoo.svprogresshud), which no registry serves: a small dialog
// with a spinner and the status text.
package com.bigkoo.svprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the spinner and text in a plain Dialog, while the library's own HUD adds an overlay view
 * to the activity's content instead.
 */
public class SVProgressHUD {
    private final Dialog dialog;
    private final TextView status;

    public SVProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.addView(new ProgressBar(context));
        status = new TextView(context);
        status.setGravity(Gravity.CENTER);
        box.addView(status);
        dialog.setContentView(box);
    }

    public void showWithStatus(String text) {
        status.setText(text);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
