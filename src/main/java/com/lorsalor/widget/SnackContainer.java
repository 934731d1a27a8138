/*
 * FrameLayout that holds one snack view as its first child and slides it up from below whenever
 * the container changes size. setSnack makes the container visible, replaces any existing child,
 * and adds a first snack invisible so it shows only when onSizeChanged animates it in.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SnackContainer extends FrameLayout
{
    public SnackContainer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public View getSnack() {
        if (getChildCount() == 0) {
            return null;
        }
        return getChildAt(0);
    }

    @Override
    public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final View snack = getSnack();
        if (snack != null) {
            snack.setVisibility(View.VISIBLE);
            // Starts the snack a full container height down, then animates to 0; for h of 120 it
            // slides up 120 pixels.
            snack.setTranslationY(h);
            snack.animate().translationY(0).start();
        }
    }

    public void setSnack(final View snack) {
        View view = getSnack();
        setVisibility(View.VISIBLE);
        if (null == view) {
            snack.setVisibility(View.INVISIBLE);
        } else {
            // A replacing snack keeps its own visibility; only a first snack is hidden until
            // onSizeChanged.
            removeAllViews();
        }
        addView(snack);
    }

}
