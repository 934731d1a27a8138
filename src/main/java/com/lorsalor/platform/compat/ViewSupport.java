package com.lorsalor.platform.compat;

import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

/**
 * What the drawing surface supports: the largest bitmap a hardware canvas can draw, found once
 * by a probe view's first draw, and the display's size until then.
 */
public final class ViewSupport {
    public static volatile int maxBitmapWidth;
    public static volatile int maxBitmapHeight;

    private ViewSupport() {
    }

    /** Until a canvas was seen, the display size is the bound. */
    public static void init(Context context) {
        if (maxBitmapWidth == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            maxBitmapWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
            maxBitmapHeight = maxBitmapWidth;
        }
    }

    /** Takes the canvas's own bound. */
    public static void prepare(Canvas canvas) {
        maxBitmapWidth = canvas.getMaximumBitmapWidth();
        maxBitmapHeight = canvas.getMaximumBitmapHeight();
    }
}
