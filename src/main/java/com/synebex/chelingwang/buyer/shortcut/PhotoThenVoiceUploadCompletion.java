/*
 * Handles the completion of each photo upload when a voice recording must follow the photos. Each
 * reply's "hash" is appended to the activity's hashList. While fewer hashes than photos exist, it
 * advances photoIndex[0] and sends message 2. Once the counts match, it starts the voice upload
 * with upVoiceToken and hands the chain to VoiceUploadCompletion.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

class PhotoThenVoiceUploadCompletion implements UpCompletionHandler {
    final ShortCutOrderHandler orderHandler;

    PhotoThenVoiceUploadCompletion(ShortCutOrderHandler orderHandler) {
        this.orderHandler = orderHandler;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Log.e("response", String.valueOf(response));
        // A failed upload has no response: stop, and message 5 closes the HUD with a toast.
        if (response == null) {
            orderHandler.activity.toast = "图片上传失败";
            orderHandler.sendEmptyMessage(5);
            return;
        }
        try {
            // getString throws when "hash" is absent, so nothing is added and no message is sent.
            orderHandler.activity.hashList.add(response.getString("hash"));
            // With three photos, the first two replies give sizes 1 and 2, moving photoIndex[0] to
            // 1 and 2; the third gives size 3 and starts the voice upload.
            if (orderHandler.activity.hashList.size() == orderHandler.activity.photosPath.size()) {
                orderHandler.activity.uploadManager.put(orderHandler.activity.voicePath, null, orderHandler.activity.upVoiceToken, new VoiceUploadCompletion(this), null);
            } else {
                ++orderHandler.activity.photoIndex[0];
                orderHandler.sendEmptyMessage(2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
