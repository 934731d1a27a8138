/*
 * Routes quick taps on regions of this frame to one click listener, while FrameLayout keeps doing
 * all layout and normal touch delivery. onLayout refreshes each hot spot's rect from its view's
 * hit rectangle. dispatchTouchEvent records the first spot whose rect holds the down point, and on
 * a release within 150 ms of the down it calls callback with that spot's view and consumes the
 * event. hotSpots, callback and activeSpot are public state set from outside, and the rects only
 * hold real bounds after a layout pass.
 */
package com.lorsalor.explorer;

import spots.HotSpot;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Contains views which can be clicked. All layout is delegated to the FrameLayout,
 * but coordinates are used to find if the click took place within a given view.
 */
public class HotSpotFrameLayout extends FrameLayout {
    /**
     * Checked in array order on each down, so where rects overlap the earlier spot wins; null
     * turns hot spot handling off entirely.
     */
    public HotSpot[] hotSpots;
    public View.OnClickListener callback;
    /**
     * Spot picked by the last ACTION_DOWN; cleared after a tap, a cancel or a slow release.
     */
    public HotSpot activeSpot;

    public HotSpotFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (hotSpots != null) {
            switch (ev.getAction()) {
                // getX and getY are in this layout's coordinates, while a hit rect is in its
                // view's parent's coordinates, so the two agree for direct children.
                case MotionEvent.ACTION_DOWN: {
                    final int x = (int) ev.getX();
                    final int y = (int) ev.getY();
                    for (HotSpot spot : hotSpots) {
                        if (((Rect) spot.rect).contains(x, y)) {
                            activeSpot = spot;
                            break;
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                    // A tap counts only when the release comes less than 150 ms after the down,
                    // e.g. down at 1000 and up at 1120 gives 120 and clicks, while up at 1200
                    // gives 200 and does not.
                    if (activeSpot != null
                            && ev.getEventTime() - ev.getDownTime() < 150) {
                        final View.OnClickListener callback = this.callback;
                        final Object view = activeSpot.view;
                        callback.onClick((View) view);
                        activeSpot = null;
                        // Returning true keeps this release from reaching the children.
                        return true;
                    }
                // A slow release falls through to here, so the spot is cleared without a click and
                // the event still goes to super.
                case MotionEvent.ACTION_CANCEL:
                    activeSpot = null;
                    break;
            }
        }
        // Down events always continue to the children, even when a spot matched.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rects are read after super has placed the children, so they follow any move or resize.
        if (hotSpots != null) {
            for (HotSpot hotSpot : hotSpots) {
                ((View) hotSpot.view).getHitRect((Rect) hotSpot.rect);
            }
        }
    }
}
