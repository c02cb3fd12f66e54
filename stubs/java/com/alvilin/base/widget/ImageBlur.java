// Stand-in for the host library's ImageBlur: returns a box-blurred copy of a bitmap
// (a horizontal then a vertical pass of radius 8, edges clamped).
package com.alvilin.base.widget;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageBlur {
    static final int RADIUS = 8;

    private ImageBlur() {
    }

    /**
     * Returns a new ARGB_8888 bitmap with the blurred pixels of source, or null for a null or
     * recycled source. The context is not used. When recycleSource is true, source is recycled
     * after the copy has been made; with false (as BlurWorkerHandler calls it) source is left
     * untouched.
     */
    public static Bitmap apply(Context context, Bitmap source, boolean recycleSource) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] tmp = new int[pixels.length];
        blurPass(pixels, tmp, width, height, true);
        blurPass(tmp, pixels, width, height, false);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        if (recycleSource) {
            source.recycle();
        }
        return result;
    }

    /** One pass of a sliding-window box blur, along rows (horizontal) or columns. */
    private static void blurPass(int[] in, int[] out, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = RADIUS * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int p = in[index(line, clamp(i, length), width, horizontal)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] =
                        ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[index(line, clamp(i - RADIUS, length), width, horizontal)];
                int entering = in[index(line, clamp(i + RADIUS + 1, length), width, horizontal)];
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

    private static int index(int line, int pos, int width, boolean horizontal) {
        return horizontal ? line * width + pos : pos * width + line;
    }
}
