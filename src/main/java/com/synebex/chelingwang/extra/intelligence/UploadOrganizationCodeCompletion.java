package com.synebex.chelingwang.extra.intelligence;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload completion for the organization code. A failed upload (null response) stops the chain with
 * message 9 and "图片上传失败"; otherwise it stores the returned "hash" as yewumingpian_path_up, then
 * sends message 3, even when the hash could not be read.
 */
class UploadOrganizationCodeCompletion implements UpCompletionHandler {
    final UploadHandler handler;

    UploadOrganizationCodeCompletion(UploadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Log.e("response", String.valueOf(response));
        if (response == null) {
            handler.activity.toast = "图片上传失败";
            handler.sendEmptyMessage(9);
            return;
        }
        try {
            handler.activity.yewumingpian_path_up = response.getString("hash");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(3);
    }
}
