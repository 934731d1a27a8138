/*
 * Paints a bitmap through the shared ImagePainter fit matrix, with a fixed rotation. The
 * constructor records the bitmap size as the content bounds, and measure derives the height from
 * the width using the bitmap aspect. draw rebuilds the matrix only while dirty is set, then draws
 * the bitmap.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.lorsalor.widget.BitmapView;

/**
 * Paint a bitmap to the canvas.
 */
public class BitmapPainter extends ImagePainter {
    public final Bitmap bitmap;
    public final float rotation;

    public BitmapPainter(BitmapView view, Bitmap bitmap, float rotation) {
        super(view);
        this.rotation = rotation;
        this.bitmap = bitmap;

        contentBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public final Point measure(int widthMeasureSpec) {
        final Point dim = new Point();
        dim.x = View.MeasureSpec.getSize(widthMeasureSpec);
        // Keeps the bitmap aspect ratio, ignoring rotation: width 1080 for a 540x360 bitmap gives
        // 1080 / 540 * 360 = 720.
        dim.y = (int) ((float) dim.x / bitmap.getWidth() * contentBounds.bottom);
        return dim;
    }

    @Override
    public final float getRotation() {
        return rotation;
    }

    @Override
    public void draw(Canvas canvas) {
        if (dirty) {
            updateMatrix();
            dirty = false;
        }
        // A recycled bitmap is skipped instead of drawn.
        if (!bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
    };

    public void updateMatrix() {
        fitMatrix(matrix);
    }
}
