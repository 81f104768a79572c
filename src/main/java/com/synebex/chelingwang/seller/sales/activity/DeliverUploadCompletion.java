package com.synebex.chelingwang.seller.sales.activity;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs once per finished file upload. It records the returned hash, then sends message 2 once
 * every photo has a hash, or message 1 while some are still pending. A failed upload (no response)
 * stops the chain with message 4.
 */
class DeliverUploadCompletion implements UpCompletionHandler {
    final DeliverHandler handler;

    DeliverUploadCompletion(DeliverHandler handler) {
        this.handler = handler;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Log.e("response", String.valueOf(response));
        if (response == null) {
            handler.activity.toast = "图片上传失败";
            handler.sendEmptyMessage(4);
            return;
        }
        try {
            handler.activity.hashList.add(response.getString("hash"));
            // With 3 photos, the first two completions each send message 1 and the third sends
            // message 2. A response without "hash" is only logged, and no message is sent.
            if (handler.activity.hashList.size() == handler.activity.photosPath.size()) {
                handler.sendEmptyMessage(2);
            } else {
                handler.activity.photoIndex[0] += 1;
                handler.sendEmptyMessage(1);
            }
        } catch (
                JSONException e
                )

        {
            e.printStackTrace();
        }
    }
}
