package com.belbera.blur.photo.background;

import android.graphics.Bitmap;

/**
 * @description : stack blur: each channel of each pixel becomes the mean of its neighbours within
 * the radius, weighted 1, 2, ... radius + 1 towards the centre, in a horizontal and a vertical
 * pass with the edges clamped
 */
public class StackBlur {

    /**
     * @description : blurs the bitmap; a new mutable copy unless canReuseInBitmap
     */
    public static Bitmap blur(Bitmap original, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? original : original.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] blurred = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            blurLine(pixels, blurred, y * width, 1, width, radius);
        }
        for (int x = 0; x < width; x++) {
            blurLine(blurred, pixels, x, width, height, radius);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * @description : blurs one row or column of length pixels, read from src and written to dst
     * at start, start + step, ...
     */
    private static void blurLine(int[] src, int[] dst, int start, int step, int length, int radius) {
        int divisor = (radius + 1) * (radius + 1);
        for (int i = 0; i < length; i++) {
            dst[start + i * step] = 0;
        }
        for (int shift = 0; shift < 32; shift += 8) {
            // sum: the weighted sum at x; sumOut: the pixels x - radius .. x, whose weights fall
            // by one at the next x; sumIn: x + 1 .. x + radius + 1, whose weights rise by one
            long sum = 0;
            long sumOut = 0;
            long sumIn = 0;
            for (int i = -radius; i <= radius + 1; i++) {
                int value = channel(src, start, step, length, i, shift);
                if (i <= 0) {
                    sumOut += value;
                } else {
                    sumIn += value;
                }
                if (i <= radius) {
                    sum += (long) (radius + 1 - Math.abs(i)) * value;
                }
            }
            for (int x = 0; x < length; x++) {
                dst[start + x * step] |= (int) ((sum + divisor / 2) / divisor) << shift;
                sum += sumIn - sumOut;
                // The pixel at x + 1 moves from the rising side to the falling side.
                int next = channel(src, start, step, length, x + 1, shift);
                sumOut += next - channel(src, start, step, length, x - radius, shift);
                sumIn += channel(src, start, step, length, x + radius + 2, shift) - next;
            }
        }
    }

    private static int channel(int[] pixels, int start, int step, int length, int index, int shift) {
        int clamped = Math.max(0, Math.min(length - 1, index));
        return (pixels[start + clamped * step] >>> shift) & 0xff;
    }
}
