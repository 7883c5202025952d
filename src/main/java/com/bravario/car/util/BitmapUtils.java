/*
 * Two static helpers: one decodes a drawable resource straight from its raw stream, and the other
 * forwards a file and a size limit to BitmapUtil and returns its answer unchanged.
 */
package com.bravario.car.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers named as the callers use them; the decoding and compressing code lives in
 * BitmapUtil.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Decodes a drawable resource at full size in RGB_565, which takes half the memory of
     * ARGB_8888 and suits the full-screen leading pages. Returns null if it cannot be decoded.
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // openRawResource throws Resources.NotFoundException for an unknown id, and that is not
        // caught here.
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
        try {
            // The stream is closed after decoding; a failed close is only logged and the bitmap is
            // still returned.
            is.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "readBitMap close met an error:" + e);
        }
        return bitmap;
    }

    /**
     * Same as BitmapUtil.compressFileToSize.
     */
    public static String compressFileToSize(String filepath, long maxsize) {
        return BitmapUtil.compressFileToSize(filepath, maxsize);
    }
}
