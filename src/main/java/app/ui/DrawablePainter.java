/*
 * Paints a Drawable scaled and centered by the ImagePainter fit matrix, with no rotation. On a
 * draw while dirty is set, it takes the intrinsic size as the content bounds and maps them through
 * the matrix. It then rounds the result into integer bounds, which are applied to the drawable on
 * every draw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorsalor.widget.BitmapView;

/**
 * Paint a Drawable to the canvas.
 */
public final class DrawablePainter extends ImagePainter {
    public final Drawable drawable;
    public final Rect bounds = new Rect();

    public DrawablePainter(BitmapView view, Drawable drawable) {
        super(view);
        this.drawable = drawable;
    }

    @Override
    public final Point measure(int widthMeasureSpec) {
        final Point dim = new Point();
        dim.x = View.MeasureSpec.getSize(widthMeasureSpec);
        // Measures a square: the height equals the given width.
        dim.y = dim.x;
        return dim;
    }

    @Override
    public final float getRotation() {
        return 0;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (dirty) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            // Drawables with no intrinsic size report -1, so the view's own size stands in for
            // that dimension.
            if (width == -1) {
                width = view.getWidth();
            }
            if (height == -1) {
                height = view.getHeight();
            }
            contentBounds.set(0, 0, width, height);
            fitMatrix(matrix);
            // With rotation 0 the matrix only scales and translates, so the mapped rect is exactly
            // the on-screen area the drawable should fill.
            matrix.mapRect(mappedBounds, contentBounds);
            mappedBounds.round(bounds);

            dirty = false;
        }
        drawable.setBounds(bounds);
        drawable.draw(canvas);
    }
}
