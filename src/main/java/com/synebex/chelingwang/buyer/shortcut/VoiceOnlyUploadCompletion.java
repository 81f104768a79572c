/*
 * Handles the completion of the voice upload when no photos are sent. A null response stores
 * failure toast text and sends message 5. Otherwise, the returned "hash" is kept in the activity's
 * voiceHash and message 3 follows.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

class VoiceOnlyUploadCompletion implements UpCompletionHandler {
    final ShortCutOrderHandler orderHandler;

    VoiceOnlyUploadCompletion(ShortCutOrderHandler orderHandler) {
        this.orderHandler = orderHandler;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Log.e("voicePath", String.valueOf(response));
        // A failed upload has no response: stop, and message 5 closes the HUD with a toast.
        if (response == null) {
            orderHandler.activity.toast = "语音上传失败";
            orderHandler.sendEmptyMessage(5);
            return;
        }
        try {
            // A response without "hash" makes getString throw, so voiceHash stays unchanged and no
            // message is sent.
            orderHandler.activity.voiceHash = response.getString("hash");
            orderHandler.sendEmptyMessage(3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
