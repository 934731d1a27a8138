/*
 * Lets one listener observe every touch event that reaches this frame before FrameLayout
 * dispatches it to the children. The listener's return value is ignored, so it can watch events
 * but cannot consume or block them.
 */
package com.lorsalor.explorer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Notifies listeners when an event is dispatched to the view.
 */
public class OnTouchFrameLayout extends FrameLayout {
    public OnTouchListener dispatchTouchListener;

    public OnTouchFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        final OnTouchListener listener = dispatchTouchListener;
        if (listener != null) {
            listener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Passing null stops the notifications.
     */
    public void setOnDispatchTouchListener(final OnTouchListener onTouchListener) {
        dispatchTouchListener = onTouchListener;
    }
}
