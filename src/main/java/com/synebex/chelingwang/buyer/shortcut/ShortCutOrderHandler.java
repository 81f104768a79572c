/*
 * Runs the steps of posting a shortcut inquiry on the main thread, reading and writing fields of
 * the ShortCutOrderActivity it holds. Code 2 starts one upload through the activity's
 * uploadManager. With photos, it uploads the photo at photoIndex[0] with the image token and picks
 * a completion by whether a voice clip also exists; without photos, it uploads the voice clip with
 * the voice token. Each completion and CommitOrderCallback is handed this handler so it can post
 * the next code. Code 3 builds the inquiry form from the user, car, address, request text and
 * collected hashes, then posts it.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.extra.MainActivity;

/**
 * Drives ShortCutOrderActivity: 1 shows the default address, 2 uploads the next photo (or the
 * voice clip when there are no photos), 3 posts the inquiry, 4 it was posted, 5 it was refused or
 * an upload failed.
 */
class ShortCutOrderHandler extends Handler {
    /**
     * The screen whose views, address, upload state and tokens the cases read.
     */
    final ShortCutOrderActivity activity;

    ShortCutOrderHandler(ShortCutOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Needs activity.address to be loaded first. The four parts are joined with no
                // separator, so province, city, district and street run together as one line.
                activity.tv_address.setText(activity.address.getProvince() + activity.address.getCity()
                        + activity.address.getDistrict() + activity.address.getAddress());
                activity.tv_name.setText(activity.address.getName());
                activity.tv_phone.setText(activity.address.getMobile());
                activity.loading.dismiss();
                break;
            case 2:
                // Photos take priority: the voice clip is uploaded directly here only when
                // photosPath is null.
                if (activity.photosPath != null) {
                    // photoIndex[0] selects the photo for this pass, so it must be a valid index
                    // into photosPath when code 2 arrives.
                    activity.uploadManager.put(activity.photosPath.get(activity.photoIndex[0]), null, activity.upImageToken,
                            activity.voicePath != null ? new PhotoThenVoiceUploadCompletion(this) : new PhotoUploadCompletion(this), null);
                } else {
                    // On this branch voicePath is the file uploaded, so it must be set.
                    activity.uploadManager.put(activity.voicePath, null, activity.upVoiceToken,
                            new VoiceOnlyUploadCompletion(this), null);
                }
                break;
            case 3:
                activity.loading.showWithStatus("正在提交");
                // These fields are sent every time. pictures joins hashList with commas, so hashes
                // a and b become "a,b", and an empty list sends an empty string.
                FormEncodingBuilder form = new FormEncodingBuilder()
                        .add("phone", activity.user.getPhone_full())
                        .add("token", activity.user.getToken())
                        .add("part_type", "DIY")
                        .add("description", activity.request)
                        .add("model_id", activity.carBean.getId())
                        .add("model_title", activity.carBean.getName())
                        .add("brand_logo", activity.carBean.getLogo())
                        .add("invoice_type", activity.invoice_type)
                        .add("address_id", activity.address.getId())
                        .add("pictures", TextUtils.join(",", activity.hashList));
                // vin and audio are left out of the form entirely when absent, rather than sent
                // empty.
                if (activity.vin != null) {
                    form.add("vin", activity.vin);
                }
                if (activity.voiceHash != null) {
                    form.add("audio", activity.voiceHash);
                }
                Request request = new Request.Builder().url("https://api.shop.example/buyer/inquiries")
                        .post(form.build()).build();
                // The outcome comes back through CommitOrderCallback, which is handed this
                // handler.
                OkHttpClientManager.enqueue(request, new CommitOrderCallback(this));
                break;
            case 4:
                activity.loading.dismiss();
                Toast.makeText(activity, "发布成功", Toast.LENGTH_SHORT).show();
                // The new inquiry shows on the buyer's inquiry page of the home screen.
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("inquiries", true);
                intent.putExtra("item", 1);
                // If the home screen is already in the stack, CLEAR_TOP finishes every screen
                // above it, so the inquiry flow leaves the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
                break;
            case 5:
                activity.loading.dismiss();
                // activity.toast must already hold the message, set by whatever posts code 5.
                Toast.makeText(activity, activity.toast, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
