/*
 * FrameLayout that, once checkable, shows a selection marker in its top end corner as its
 * foreground. setCheckable builds a state list: the selected state shows a background with a
 * checked icon, the checkable state the same background with an unchecked icon, inset by the
 * current padding. onCreateDrawableState adds the checkable state while the flag is set, so an
 * unselected view shows the unchecked layer.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import app.ui.SelectorDrawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class SelectableFrameLayout extends FrameLayout
{
    public boolean checkable = false;

    public SelectableFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setForegroundGravity(Gravity.TOP | Gravity.END);
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        if (checkable) {
            // One extra slot is reserved for the checkable state merged in next.
            final int[] state = super.onCreateDrawableState(extraSpace + 1);
            return mergeDrawableStates(state, new int[]{android.R.attr.state_checkable});
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    public void setCheckable(final boolean checkable) {
        // A call with the current value does nothing, so the foreground is not rebuilt.
        if (this.checkable != checkable) {
            this.checkable = checkable;
            if (checkable) {
                final Resources res = getResources();
                final StateListDrawable drawable = new SelectorDrawable();
                //noinspection deprecation
                final Drawable bg = res.getDrawable(R.drawable.multi_background);
                Drawable[] layers = {bg, VectorDrawableCompat.create(res, R.drawable.checked, null)};
                final Drawable selected = new LayerDrawable(layers);
                layers = new Drawable[]{bg, VectorDrawableCompat.create(res, R.drawable.unchecked, null)};
                final Drawable checkableLayer = new LayerDrawable(layers);
                // A state list picks the first matching entry, so a selected view shows the
                // checked layer even though it is also checkable.
                drawable.addState(new int[]{android.R.attr.state_selected}, selected);
                drawable.addState(new int[]{android.R.attr.state_checkable}, checkableLayer);
                // Padding is read once here; later padding changes do not move the inset.
                final int left = getPaddingLeft();
                final int top = getPaddingTop();
                final int right = getPaddingRight();
                final int bottom = getPaddingBottom();
                setForeground(new InsetDrawable(drawable, left, top, right, bottom));
            } else {
                setForeground(null);
            }
            // Refreshing reruns onCreateDrawableState with the new flag so the foreground picks
            // its state.
            refreshDrawableState();
        }
    }
}
