package com.belbera.blur.photo.background.utils;

import android.graphics.Bitmap;

/**
 * @description : bitmap scaling
 */
public class BitmapUtils {

    public enum ScaleMode {
        FIT
    }

    /**
     * @description : scales the bitmap by mode; FIT keeps the aspect ratio and returns the
     * largest copy that fits inside width x height
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, ScaleMode mode) {
        float scale = Math.min((float) width / bitmap.getWidth(),
                (float) height / bitmap.getHeight());
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
