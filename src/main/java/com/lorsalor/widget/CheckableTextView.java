/*
 * Two-line TextView whose checked state adds a rounded shape under its own background. The
 * overridden setBackgroundDrawable remembers the background given from outside; setChecked layers
 * the rounded shape beneath it when checked, or restores it when unchecked.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

public class CheckableTextView extends TextView implements Checkable {
    public boolean checked;
    /**
     * Last background set from outside; setChecked reads it but never replaces it.
     */
    public Drawable background;

    public CheckableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setLines(2);
        setTextAppearance(getContext(), R.style.TextAppearanceListItem);
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundDrawable(final Drawable background) {
        super.setBackgroundDrawable(background);
        this.background = background;
    }

    @Override
    public void setChecked(final boolean checked) {
        this.checked = checked;
        Drawable drawable;
        if (checked) {
            drawable = getContext().getResources().getDrawable(R.drawable.rounded_shape);
            if (background != null) {
                // The rounded shape is the bottom layer, with the saved background drawn over it.
                final Drawable[] layers = {drawable, background};
                drawable = new LayerDrawable(layers);
            }
        } else {
            drawable = background;
        }
        // Setting a background drawable can replace padding with the drawable's own, so the
        // current padding is saved and restored after.
        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        final int top = getPaddingTop();
        final int bottom = getPaddingBottom();
        //noinspection deprecation
        super.setBackgroundDrawable(drawable);
        setPadding(left, top, right, bottom);
        invalidate();
    }

    @Override
    public final void toggle() {
        setChecked(!checked);
    }
}
