package com.synebex.chelingwang.extra.intelligence;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload completion for the store picture. It stores the returned "hash" as
 * cangkuzhaopian_path_up, then always sends message 6, even if it could not be read.
 */
class UploadStoreCompletion implements UpCompletionHandler {
    final UploadHandler handler;

    UploadStoreCompletion(UploadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Log.e("response", String.valueOf(response));
        try {
            handler.activity.cangkuzhaopian_path_up = response.getString("hash");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(6);
    }
}
