package com.synebex.chelingwang.extra.intelligence;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload completion for the office picture. It stores the returned "hash" as
 * banggongchangdi_path_up, then always sends message 5, even if it could not be read.
 */
class UploadOfficeCompletion implements UpCompletionHandler {
    final UploadHandler handler;

    UploadOfficeCompletion(UploadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Log.e("response", String.valueOf(response));
        try {
            handler.activity.banggongchangdi_path_up = response.getString("hash");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(5);
    }
}
