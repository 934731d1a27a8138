/*
 * Draws each path in sourcePaths filled with a PATH_COLORS colour using additive blending, then
 * outlines a border rectangle and an inner rectangle that spans its middle third. setBounds marks
 * the drawable dirty. The next draw then maps sourcePaths into transformedPaths, which the caller
 * supplies with matching lengths of at most three.
 */
package app.browser;

import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

public final class PathsDrawable extends android.graphics.drawable.Drawable {
    public static final int[] PATH_COLORS = new int[] { -65536, -16711936, -16776961 };
    public static final android.graphics.PorterDuffXfermode ADD_XFERMODE =
        new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.ADD);

    public final Paint paint = new Paint();
    public final android.graphics.Rect borderRect = new android.graphics.Rect();
    public final android.graphics.Rect centerRect = new android.graphics.Rect();
    public final android.graphics.Matrix matrix = new android.graphics.Matrix();

    public final int strokeWidth;
    public final int halfWidth;
    public final android.app.Application app;
    public int sizeScale;
    public android.graphics.Path[] sourcePaths;
    public android.graphics.Path[] transformedPaths;
    public boolean dirty;

    public PathsDrawable(android.app.Application app) {
        this.app = app;
        // The border width is rounded up to an even number: 5 px gives halfWidth 3 and strokeWidth
        // 6.
        halfWidth = (app.getResources().getDimensionPixelSize(R.dimen.svg_border_width) + 1) / 2;
        strokeWidth = halfWidth * 2;
    }

    @Override
    public final void draw(android.graphics.Canvas canvas) {
        // The transform is rebuilt only after a bounds change, and only once sourcePaths is set.
        if (dirty && sourcePaths != null) {
            final Rect bounds = getBounds();
            final int w = bounds.width();
            // Two stroke widths are reserved on each axis: a height of 100 with stroke 6 leaves
            // 88.
            final int availableHeight = bounds.height() - (strokeWidth << 1);
            final int availableWidth = w - (strokeWidth << 1);
            float scale = (float) availableWidth;
            final float scaleY = (float) availableHeight / (float) sizeScale;

            borderRect.set(bounds.left + halfWidth, bounds.top + halfWidth,
                    bounds.right - halfWidth, bounds.bottom - halfWidth);
            // The inner rectangle is inset by a third of the border width on each side and keeps
            // the full height.
            final int centerOffset = borderRect.width() / 3;
            centerRect.set(borderRect.left + centerOffset, borderRect.top,
                    borderRect.right - centerOffset, borderRect.bottom);
            final Matrix matrix2 = this.matrix;
            // x maps 256 source units onto the available width, and y maps sizeScale units onto
            // the available height.
            matrix2.setScale(scale /= 256.0f, scaleY);
            // Flips vertically about the centre so larger source y is drawn higher, then shifts by
            // strokeWidth to clear the border.
            matrix2.postScale(1.0f, -1.0f, availableWidth / 2.0f, availableHeight / 2.0f);
            matrix2.postTranslate((float) strokeWidth, (float) strokeWidth);
            final float[] points = new float[2];
            matrix2.mapPoints(points);
            for (int i = 0; i < sourcePaths.length; ++i) {
                sourcePaths[i].transform(matrix2, transformedPaths[i]);
            }
            dirty = false;
        }
        final Paint paint = this.paint;
        paint.reset();
        paint.setAntiAlias(false);
        paint.setXfermode(ADD_XFERMODE);
        paint.setAlpha(127);
        paint.setStyle(Paint.Style.FILL);
        // Path i takes colour i.
        for  (int i = 0; i < transformedPaths.length; ++i) {
            paint.setColor(PATH_COLORS[i]);
            canvas.drawPath(transformedPaths[i], paint);
        }

        paint.reset();
        paint.setAntiAlias(false);
        paint.setColor(-1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRect(borderRect, paint);
        paint.setColor(Integer.MAX_VALUE);
        canvas.drawRect(centerRect, paint);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int alpha) {

    }

    @Override
    public final void setBounds(Rect rect) {
        super.setBounds(rect);
        dirty = true;
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
