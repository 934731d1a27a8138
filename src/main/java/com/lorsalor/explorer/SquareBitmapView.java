/*
 * Measures a BitmapView as a square whose side is the size from the width measure spec, ignoring
 * the height spec and both spec modes.
 */
package com.lorsalor.explorer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorsalor.widget.BitmapView;

public class SquareBitmapView extends BitmapView {
    public SquareBitmapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int size = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }
}
