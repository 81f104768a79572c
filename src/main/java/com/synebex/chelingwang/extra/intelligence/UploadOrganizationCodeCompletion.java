package com.synebex.chelingwang.extra.intelligence;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload completion for the organization code. It stores the returned "hash" as
 * yewumingpian_path_up, then always sends message 3, even when the hash could not be read.
 */
class UploadOrganizationCodeCompletion implements UpCompletionHandler {
    final UploadHandler handler;

    UploadOrganizationCodeCompletion(UploadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Log.e("response", String.valueOf(response));
        try {
            handler.activity.yewumingpian_path_up = response.getString("hash");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(3);
    }
}
