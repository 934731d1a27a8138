/*
 * Places an image inside a view. Subclasses supply the content bounds, rotation, measurement and
 * drawing, and fitMatrix builds the shared matrix that rotates, scales by the view's scale type
 * and centers. Subclasses clear dirty after rebuilding, so the matrix is recomputed only when
 * dirty is set again.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;

import com.lorsalor.widget.BitmapView;

/** Draw an image to the canvas. */
public abstract class ImagePainter {
    public final RectF mappedBounds = new RectF();
    public final RectF contentBounds = new RectF();
    public final Matrix matrix = new Matrix();
    public boolean dirty = true;
    public final BitmapView view;

    public ImagePainter(BitmapView view) {
        this.view = view;
    }

    /** If there is rotation, try to keep the content intact. */
    public final float fitMatrix(Matrix matrix) {
        matrix.reset();
        final float rotation = getRotation();
        if (rotation != 0) {
            matrix.setRotate(rotation);
            matrix.mapRect(mappedBounds, contentBounds);
            // Rotation about the origin can push content to negative coordinates, and this shift
            // moves it back to 0,0. For example, 90° turns 0..400 x 0..300 into -300..0 x 0..400,
            // which is then shifted by +300.
            matrix.postTranslate(-mappedBounds.left, -mappedBounds.top);
        } else {
            mappedBounds.set(contentBounds);
        }

        // mappedBounds is the post rect.
        final BitmapView view = this.view;
        final int viewW = view.getWidth();
        final int viewH = view.getHeight();
        float scale = 1.0f;
        final int scaleType = view.getScaleType();
        // 0: no scaling, 3: fit to width, 2: fill the view, otherwise fit inside the view.
        if (scaleType != 0) {
            scale = viewW / mappedBounds.width();
            if (scaleType != 3) {
                final float scaleY = viewH / mappedBounds.height();
                // Fitting takes the smaller of the two scales and type 2 takes the larger:
                // 1000x500 content in a 500x500 view gives 0.5 and 1.0.
                if (scale > scaleY ? scaleType != 2 : scaleType == 2) {
                    scale = scaleY;
                }
            }
            if (scale != 1.0f) {
                matrix.postScale(scale, scale);
                matrix.mapRect(mappedBounds, contentBounds);
            }
        }

        final int mappedW = (int) mappedBounds.width();
        final int mappedH = (int) mappedBounds.height();
        // These offsets are negative when the content overflows the view, which crops it evenly on
        // both sides.
        final int dx = (viewW - mappedW) / 2;
        final int dy = (viewH - mappedH) / 2;
        matrix.postTranslate(dx, dy);
        return scale;
    };

    /** Measure the image for the given width. */
    public abstract Point measure(int widthMeasureSpec);

    public abstract float getRotation();

    public abstract void draw(Canvas canvas);
}
