/*
 * Builds and shows an update dialog from a VersionBean through a singleton that keeps one
 * listener. The positive button opens the bean's update URL with ACTION_VIEW and reports 1 with
 * "开始下载". The negative button is added only when the update isn't forced and reports 0 with
 * "以后再说". A forced update instead gets a dialog that can't be cancelled and has only the one
 * button.
 */
package com.synebex.chelingwang.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.synebex.chelingwang.extra.bean.VersionBean;

/**
 * Offers the new version: "立即更新" hands its download address to the system (result 1), "以后再说"
 * puts it off (result 0); a forced update can't be put off.
 */
public class UpdataVersionUtils {
    private static UpdataVersionUtils instance;
    private OnCheckUpdataProcessListener listener;

    public static UpdataVersionUtils getInstance() {
        // Created on the first call and kept for later ones, so every caller shares the listener
        // set last.
        if (instance == null) {
            instance = new UpdataVersionUtils();
        }
        return instance;
    }

    public void setOnCheckUpdataProcessListener(OnCheckUpdataProcessListener listener) {
        this.listener = listener;
    }

    public void checkUpdateInfo(final Context context, final VersionBean versionBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(versionBean.getUpdate_message())
                .setMessage(versionBean.getUpdate_description())
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versionBean.getUpdate_url())));
                        // Reports to whichever listener was set last on the shared instance.
                        listener.onCheckUpdataDone(1, "开始下载");
                    }
                });
        // Only the exact string "true" forces the update; any other value, null included, gives
        // the put-off button.
        if ("true".equals(versionBean.getForce_update())) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCheckUpdataDone(0, "以后再说");
                }
            });
        }
        builder.show();
    }

    public interface OnCheckUpdataProcessListener {
        void onCheckUpdataDone(int result, String message);
    }
}
