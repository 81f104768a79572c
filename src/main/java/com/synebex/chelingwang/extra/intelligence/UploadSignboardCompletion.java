package com.synebex.chelingwang.extra.intelligence;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload completion for the signboard. It stores the returned "hash" as dianzhaozhaopian_path_up,
 * then always sends message 4, even when the hash could not be read.
 */
class UploadSignboardCompletion implements UpCompletionHandler {
    final UploadHandler handler;

    UploadSignboardCompletion(UploadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Log.e("response", String.valueOf(response));
        try {
            handler.activity.dianzhaozhaopian_path_up = response.getString("hash");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(4);
    }
}
