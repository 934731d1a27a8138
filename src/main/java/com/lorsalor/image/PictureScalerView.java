package com.lorsalor.image;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalor.platform.compat.ViewSupport;

/**
 * A 1x1 view that removes itself from its parent after it has been drawn.
 */
public class PictureScalerView extends View implements Runnable {
    public PictureScalerView(Context context) {
        super(context);
        ViewSupport.init(context);
    }

    public PictureScalerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewSupport.init(context);
    }

    public PictureScalerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewSupport.init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The removal is posted, not done here, so the parent's children do not change during its
        // draw pass.
        ViewSupport.prepare(canvas);
        /* Schedule the removal on the UI thread */
        post(this);
    }

    @Override
    public void run() {
        /* Remove this view from its parent */
        final ViewGroup parent = (ViewGroup) getParent();
        // onDraw may run more than once before removal, so the view can already be detached.
        if (parent != null)
            parent.removeView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(1,1);
    }
}
