// Stand-in for the Qiniu upload SDK's per-upload options (the app passes none).
package com.qiniu.android.storage;

public class UploadOptions {
}
