package com.ralsatix.coach.tools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for WeChat share thumbnails, whose data must not exceed 32 KB.
 */
public class WeChatImageUtil {

    private static final int THUMB_MAX_BYTES = 32 * 1024;
    private static final int THUMB_SIZE = 150;

    /**
     * PNG bytes of the bitmap; needRecycle recycles the bitmap afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Scales the bitmap down to at most THUMB_SIZE a side, and further by halves until its PNG
     * bytes fit in a WeChat thumbnail. The given bitmap is left as it is.
     */
    public static Bitmap compressBitmap(Bitmap bmp) {
        int size = THUMB_SIZE;
        Bitmap thumb = scaleToFit(bmp, size);
        while (bmpToByteArray(thumb, false).length > THUMB_MAX_BYTES && size > 1) {
            size = size / 2;
            Bitmap smaller = scaleToFit(bmp, size);
            if (thumb != bmp) {
                thumb.recycle();
            }
            thumb = smaller;
        }
        return thumb;
    }

    private static Bitmap scaleToFit(Bitmap bmp, int maxSide) {
        float scale = Math.min(1f, (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight()));
        int width = Math.max(1, Math.round(bmp.getWidth() * scale));
        int height = Math.max(1, Math.round(bmp.getHeight() * scale));
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }
}
