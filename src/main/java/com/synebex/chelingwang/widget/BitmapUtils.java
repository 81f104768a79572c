package com.synebex.chelingwang.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes pictures at a reduced size, so that grids of photos stay small in memory. */
public class BitmapUtils {

    /** The picture at path, sampled down by a power of two while it stays at least reqWidth × reqHeight. */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
