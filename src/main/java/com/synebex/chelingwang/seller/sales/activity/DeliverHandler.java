/*
 * Drives DeliverActivity's submission as a chain of messages, reading and using that activity's
 * package-visible state: the upload manager, photo paths, photo index, image token, collected
 * hashes, form fields, user, id, toast and spinner. Message 1 starts one photo upload whose
 * completion is given this handler. Message 2 posts the delivery form, with a callback that is
 * also given this handler. Messages 3 and 4 end the flow.
 */
package com.synebex.chelingwang.seller.sales.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.base.OkHttpClientManager;

/**
 * DeliverActivity's steps: 1 uploads photo photoIndex[0], 2 sends the delivery (the six fields and the
 * photos' hashes) for order id, 3 delivered, 4 shows toast (the server's message or a failure).
 */
class DeliverHandler extends Handler {
    /**
     * The activity whose fields every step reads.
     */
    final DeliverActivity activity;

    DeliverHandler(DeliverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Uploads the photo at photoIndex[0] with the activity's upload token; photoIndex
                // is an array, so its value can be changed from elsewhere.
                activity.uploadManager.put(activity.photosPath.get(activity.photoIndex[0]), null, activity.upImageToken,
                        new DeliverUploadCompletion(this), null);
                break;
            case 2:
                activity.loading.showWithStatus("请稍后");
                // Joins the hashes with commas: ["a","b"] gives "a,b", and an empty list gives "".
                StringBuilder pictures = new StringBuilder();
                for (String hash : activity.hashList) {
                    pictures.append(pictures.length() == 0 ? "" : ",").append(hash);
                }
                FormEncodingBuilder form = new FormEncodingBuilder()
                        .add("phone", activity.user.getPhone_full())
                        .add("token", activity.user.getToken())
                        .add("company", activity.et_companyname.getText().toString())
                        .add("waybill_no", activity.et_wuliudanhao.getText().toString())
                        .add("contact", activity.et_lianxiren.getText().toString())
                        .add("contact_phone", activity.et_lianxidianhua.getText().toString())
                        .add("freight", activity.et_yunfei.getText().toString())
                        .add("notes", activity.et_beizhu.getText().toString())
                        .add("pictures", pictures.toString());
                // The order id goes in the path and the form goes in the body.
                Request request = new Request.Builder()
                        .url("https://api.partsmarket.example/seller/orders/" + activity.id + "/deliver")
                        .post(form.build()).build();
                OkHttpClientManager.enqueue(request, new DeliverSubmitCallback(this));
                break;
            case 3:
                // Success: close the spinner, report RESULT_OK to the caller and close the
                // activity.
                activity.loading.dismiss();
                Toast.makeText(activity, "发货成功", Toast.LENGTH_SHORT).show();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            case 4:
                // The spinner is closed here too, so a failure leaves the form open for another
                // try.
                activity.loading.dismiss();
                Toast.makeText(activity, activity.toast, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
