/*
 * Custom view that draws whatever ImagePainter it holds, built from a bitmap or a drawable.
 * setBitmap and setImageDrawable first clear the painter and invalidate, then install a
 * BitmapPainter or DrawablePainter; onDraw hands drawing to it and onSizeChanged sets its dirty
 * flag. With scale type 3, onMeasure takes both dimensions from the painter instead of the
 * standard measure.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.ui.BitmapPainter;
import app.ui.DrawablePainter;
import app.ui.ImagePainter;

public class BitmapView extends View
{
    public ImagePainter renderer;
    public byte scaleType = 0;

    public BitmapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public final void updateLayout() {
        // Scale type 3 lets the bitmap decide the measured size
        if (scaleType == 3 &&
                renderer instanceof BitmapPainter) {
            requestLayout();
        }
    }

    public final void clearImage() {
        renderer = null;
        invalidate();
    }

    public final void setBitmap(final Bitmap bitmap,final float rotateDegrees) {
        clearImage();
        // A null bitmap or one of zero width leaves the view empty after the clear above.
        if (bitmap != null && bitmap.getWidth() > 0) {
            renderer = new BitmapPainter(this, bitmap, rotateDegrees);
            updateLayout();
        }
    }

    public byte getScaleType() {
        return scaleType;
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (renderer != null) {
            renderer.draw(canvas);
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final ImagePainter renderer = this.renderer;
        if (renderer != null && scaleType == 3) {
            // Only the width spec is passed; the painter returns both dimensions.
            final Point point = renderer.measure(widthMeasureSpec);
            setMeasuredDimension(point.x, point.y);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderer != null) {
            renderer.dirty = true;
        }
    }

    /**
     * Unlike setBitmap, this never calls updateLayout, so a new drawable triggers no layout
     * request even with scale type 3.
     */
    public void setImageDrawable(final Drawable drawable) {
        clearImage();
        if (drawable != null) {
            renderer = new DrawablePainter(this, drawable);
        }
    }

    /**
     * A layout is requested only when the new type is 3 and a bitmap painter is set.
     */
    public void setScaleType(byte scaleType) {
        this.scaleType = scaleType;
        updateLayout();
    }
}
