package com.synebex.chelingwang.widget.multi_image_selector.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.synebex.chelingwang.widget.ImageCompress;

import java.io.File;
import java.io.IOException;

/**
 * 文件操作工具类: files for camera shots, and the path behind a picked picture.
 */
public class FileUtils {

    /** A new empty file for the camera to write its picture to. */
    public static File createTmpFile(Context context) {
        File dir = Environment.getExternalStorageDirectory();
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getCacheDir();
        }
        dir = new File(dir, "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, "multi_image_" + System.currentTimeMillis() + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /** The file path of a picked picture: a file:// uri's own path, else the media store's data column. */
    public static String getUriPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            cursor.close();
        }
    }

    /** The picture at path, decoded small enough to show (at most about 800 pixels a side). */
    public static Bitmap getimage(String path) {
        return ImageCompress.scaled(path, 800);
    }
}
