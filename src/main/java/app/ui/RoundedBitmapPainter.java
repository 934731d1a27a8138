/*
 * Draws the bitmap as a rounded rectangle the size of the view. A clamped BitmapShader carries the
 * fitted matrix, so the image lands where the plain painter would draw it. CLAMP repeats the edge
 * pixels over any part of the rectangle that the image does not cover.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.lorsalor.widget.BitmapView;

/** Paint a bitmap with rounded corners to the canvas. */
public final class RoundedBitmapPainter extends BitmapPainter {
    public final Paint paint;
    public final BitmapShader shader;
    public final float cornerRadius;

    public RoundedBitmapPainter(BitmapView view, Bitmap bitmap, float rotation, float cornerRadius) {
        super(view, bitmap, rotation);
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        this.cornerRadius = cornerRadius;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (dirty) {
            updateMatrix();
            dirty = false;
        }
        canvas.drawRoundRect(mappedBounds, cornerRadius, cornerRadius, paint);
    }

    @Override
    public final void updateMatrix() {
        // The parent rebuilds the matrix; the shader must then take it, since the shader rather
        // than drawBitmap positions the pixels.
        super.updateMatrix();
        // Update shader after local matrix.
        shader.setLocalMatrix(matrix);

        // mappedBounds is in view coordinates and will be the destination for the shader.
        final BitmapView view = this.view;
        final float width = view.getWidth();
        final float height = view.getHeight();
        // Overwrites the bounds that fitMatrix produced, because draw uses them as the full
        // view-sized rounded rectangle.
        mappedBounds.set(0, 0, width, height);
    }
}
