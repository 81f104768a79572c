/*
 * Runs the qualification submission as a chain of messages on this handler's thread, so the steps
 * happen one at a time in a fixed order. Messages 1 to 6 each start one asynchronous picture
 * upload through the activity's upload manager, and each completion object is given this handler.
 * Message 7 can only run after the six steps, because it reads the *_up keys those steps leave on
 * the activity. The loading dialog, the paths, the keys and the failure text all live on the
 * activity.
 */
package com.synebex.chelingwang.extra.intelligence;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qiniu.android.storage.UpCompletionHandler;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.base.OkHttpClientManager;

/**
 * Drives the upload of IntelligenceNextActivity: messages 1 to 6 each upload one picked picture
 * (a slot with no new picture keeps its server key and goes straight on), 7 sends the form, 8 is
 * success and 9 a failure (a failed upload or the submit's network error or refusal), whose text is
 * in activity.toast.
 */
class UploadHandler extends Handler {
    /**
     * Holds a strong reference to the activity, which supplies every path, server key and form
     * value, plus the loading dialog and the failure text.
     */
    final IntelligenceNextActivity activity;

    UploadHandler(IntelligenceNextActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // A message whose what lies outside 1 to 9 is ignored.
        switch (msg.what) {
            case 1:
                // The last argument is the step to post when yingyezhizhao_path is null. In that
                // case message 2 follows without any network call.
                upload(activity.yingyezhizhao_path, new UploadBusinessLicenceCompletion(this), 2);
                break;
            case 2:
                upload(activity.yewumingpian_path, new UploadOrganizationCodeCompletion(this), 3);
                break;
            case 3:
                upload(activity.dianzhaozhaopian_path, new UploadSignboardCompletion(this), 4);
                break;
            case 4:
                upload(activity.banggongchangdi_path, new UploadOfficeCompletion(this), 5);
                break;
            case 5:
                upload(activity.cangkuzhaopian_path, new UploadStoreCompletion(this), 6);
                break;
            case 6:
                // This is the last picture, so an empty slot here jumps straight to 7, the form
                // submit.
                upload(activity.changdizhengjian_path, new UploadOfficeCertificateCompletion(this), 7);
                break;
            case 7:
                // All five of these picture fields are always sent. Their values are whatever the
                // upload steps left in the *_up fields.
                FormEncodingBuilder form = new FormEncodingBuilder()
                        .add("phone", activity.user.getPhone_full()).add("token", activity.user.getToken())
                        .add("company_name", activity.companyName).add("company_phone", activity.phone)
                        .add("province", activity.province).add("city", activity.city).add("district", activity.district)
                        .add("address", activity.address).add("auth_notes", activity.auth_notes)
                        .add("pic_business_licence", activity.yingyezhizhao_path_up)
                        .add("pic_organization_code", activity.yewumingpian_path_up)
                        .add("pic_signboard", activity.dianzhaozhaopian_path_up)
                        .add("pic_office", activity.banggongchangdi_path_up)
                        .add("pic_store", activity.cangkuzhaopian_path_up);
                // the only picture that may be left out
                if (activity.changdizhengjian_path_up != null) {
                    form.add("pic_office_certificate", activity.changdizhengjian_path_up);
                }
                Request request = new Request.Builder().url("https://api.example/seller/auth").post(form.build()).build();
                // UploadResponseCallback receives this handler, so the server's answer comes back
                // here as message 8 or 9.
                OkHttpClientManager.enqueue(request, new UploadResponseCallback(this));
                break;
            case 8:
                activity.loading.dismiss();
                Toast.makeText(activity, "提交成功，请等待审核", Toast.LENGTH_LONG).show();
                // The result is set before finish so that the caller's onActivityResult sees
                // RESULT_OK.
                activity.setResult(IntelligenceNextActivity.RESULT_OK);
                activity.finish();
                break;
            case 9:
                activity.loading.dismiss();
                // Whoever sends message 9 must already have written activity.toast, because that
                // text is shown here.
                Toast.makeText(activity, activity.toast, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * When there is a path, the file is put with a null key and the activity's upImageToken, and
     * the completion handles what follows. When there is no path, the next step is posted instead.
     */
    private void upload(String path, UpCompletionHandler completion, int next) {
        if (path != null) {
            activity.uploadManager.put(path, null, activity.upImageToken, completion, null);
        } else {
            // The next step is queued as a message rather than called directly. Several empty
            // slots in a row therefore advance one message at a time instead of nesting calls.
            sendEmptyMessage(next);
        }
    }
}
