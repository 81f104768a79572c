// Stand-in for the Qiniu upload SDK and its cloud: the file goes as a multipart POST to
// <server>/upload, where <server> is the system property chelingwang.server (unset: the Qiniu
// upload host); the JSON answer ({"hash":..., "key":...}) goes to the handler on the main thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The options argument is ignored in this stub; in the Qiniu SDK it carries settings such as a
     * progress handler and a cancellation signal.
     */
    public void put(String filePath, final String key, String token,
                    final UpCompletionHandler handler, UploadOptions options) {
        File file = new File(filePath);
        MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("token", token);
        if (key != null) {
            form.addFormDataPart("key", key);
        }
        form.addFormDataPart("file", file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        // The upload host is read from a system property here, a lookup the Qiniu SDK itself does
        // not make.
        String server = System.getProperty("chelingwang.server", "http://upload.qiniu.com");
        Request request = new Request.Builder().url(server + "/upload").post(form.build()).build();
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                deliver(new ResponseInfo(-1, String.valueOf(e)), null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String body = response.body().string();
                if (response.code() != 200) {
                    deliver(new ResponseInfo(response.code(), body), null);
                    return;
                }
                try {
                    deliver(new ResponseInfo(200, null), new JSONObject(body));
                } catch (JSONException e) {
                    deliver(new ResponseInfo(200, "unreadable answer: " + body), null);
                }
            }

            private void deliver(final ResponseInfo info, final JSONObject json) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.complete(key, info, json);
                    }
                });
            }
        });
    }
}
