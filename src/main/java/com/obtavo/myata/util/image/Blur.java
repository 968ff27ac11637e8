package com.obtavo.myata.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Blurs a bitmap with three passes of a box blur in each direction, which comes close to a
 * Gaussian blur. The last few results are kept by url and radius, so the same picture is not
 * blurred again.
 */
public class Blur {

    private static final int PASSES = 3;

    private static final LruCache<String, Bitmap> cache = new LruCache<>(4);

    /**
     * Returns a new blurred bitmap, or null for a null bitmap. The original is left as it is.
     */
    public static Bitmap fastblur(String url, Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        String key = url == null ? null : radius + " " + url;
        Bitmap cached = key == null ? null : cache.get(key);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            int[] buffer = new int[w * h];
            for (int pass = 0; pass < PASSES; pass++) {
                // Rows into buffer, then columns back into pixels.
                boxBlur(pixels, buffer, w, h, 1, w, radius);
                boxBlur(buffer, pixels, h, w, w, 1, radius);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);

        if (key != null) {
            cache.put(key, result);
        }
        return result;
    }

    /**
     * Averages each pixel with the radius pixels on either side along one direction: lines of
     * length pixels, step apart inside a line and lineStep apart from line to line. Pixels past
     * the edge count as the edge pixel. A running sum keeps it linear in the radius.
     */
    private static void boxBlur(int[] in, int[] out, int lines, int length, int lineStep, int step, int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[base + clamp(i - radius, length) * step];
                int entering = in[base + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
