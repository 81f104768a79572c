// Stand-in for the Qiniu upload SDK's completion callback (called on the main thread).
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {

    /** response is the upload service's JSON answer, or null when the upload failed. */
    void complete(String key, ResponseInfo info, JSONObject response);
}
