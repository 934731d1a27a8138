/*
 * RelativeLayout that shows its checked state through its background: the rounded shape when
 * checked, no background when unchecked. toggle goes through setChecked, so both paths update the
 * background and redraw.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable
{
    public boolean checked;

    public CheckableRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(final boolean checked) {
        this.checked = checked;
        //noinspection deprecation
        setBackgroundDrawable(checked ? getResources().getDrawable(R.drawable.rounded_shape) : null);
        invalidate();
    }

    @Override
    public final void toggle() {
        setChecked(!checked);
    }
}
