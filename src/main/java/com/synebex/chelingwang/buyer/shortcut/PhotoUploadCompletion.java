package com.synebex.chelingwang.buyer.shortcut;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * After each photo upload this stores the returned hash. When hashList has as many entries as
 * photosPath, message 3 is sent; otherwise photoIndex[0] advances and message 2 is sent again. A response
 * without "hash" sends nothing.
 */
class PhotoUploadCompletion implements UpCompletionHandler {
    final ShortCutOrderHandler orderHandler;

    PhotoUploadCompletion(ShortCutOrderHandler orderHandler) {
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
            orderHandler.activity.hashList.add(response.getString("hash"));
            if (orderHandler.activity.hashList.size() == orderHandler.activity.photosPath.size()) {
                orderHandler.sendEmptyMessage(3);
            } else {
                ++orderHandler.activity.photoIndex[0];
                orderHandler.sendEmptyMessage(2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
