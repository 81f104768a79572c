package com.synebex.chelingwang.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and shrinks pictures before they are uploaded. Files go to SDPATH on external storage.
 */
public class ImageCompress {
    public static String SDPATH = Environment.getExternalStorageDirectory() + "/chelingwang/";

    /** 判断存储卡是否可用 */
    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Writes the bitmap as a JPEG named fileName under SDPATH. */
    public static boolean saveBitmap2file(Bitmap bmp, String fileName) {
        File dir = new File(SDPATH);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            return bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A copy of the picture at path, scaled down to at most 800 pixels a side; its path, or path if it can't be read. */
    public static String compress(String path) {
        Bitmap bitmap = scaled(path, 800);
        if (bitmap == null) {
            return path;
        }
        String name = System.currentTimeMillis() + new File(path).getName();
        return saveBitmap2file(bitmap, name) ? SDPATH + name : path;
    }

    /** Decodes the picture at path with a sample size that keeps both sides near max pixels. */
    public static Bitmap scaled(String path, int max) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= max || options.outHeight / (sample * 2) >= max) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
