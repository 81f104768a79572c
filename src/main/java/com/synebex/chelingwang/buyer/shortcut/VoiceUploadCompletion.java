/*
 * Handles the completion of the voice upload that PhotoThenVoiceUploadCompletion starts after the
 * last photo, reaching the handler through that outer object. A null response sends message 5 with
 * failure toast text. Otherwise, "hash" goes into voiceHash and message 3 follows.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

class VoiceUploadCompletion implements UpCompletionHandler {
    final PhotoThenVoiceUploadCompletion outer;

    VoiceUploadCompletion(PhotoThenVoiceUploadCompletion outer) {
        this.outer = outer;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Log.e("voicePath", String.valueOf(response));
        // A failed upload has no response: stop, and message 5 closes the HUD with a toast.
        if (response == null) {
            outer.orderHandler.activity.toast = "语音上传失败";
            outer.orderHandler.sendEmptyMessage(5);
            return;
        }
        try {
            // hashList already holds every photo hash here, since this upload starts only after
            // the last photo's hash was added.
            outer.orderHandler.activity.voiceHash = response.getString("hash");
            outer.orderHandler.sendEmptyMessage(3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
