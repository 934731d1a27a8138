/*
 * Fades a FastScroller's bars out when posted: it cancels a running animation, then runs the
 * shared showHideAnimator from its current value down to 0 over 500 ms.
 */
package app.callback;

import app.ui.FastScroller;

/**
 * A posted step of a list part, by kind; kind 26 fades a FastScroller's bars out.
 */
public final class GroupedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public GroupedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        FastScroller scroller = (FastScroller) target;
        // Any other state leaves the animator alone, so posting again during the fade (state 3)
        // does nothing.
        switch (scroller.animationState) {
            case 1:
                scroller.showHideAnimator.cancel();
                // fall through
            case 2:
                scroller.animationState = 3;
                // Starting from the current value keeps the bars from jumping when a show
                // animation is cut short.
                scroller.showHideAnimator.setFloatValues((float) scroller.showHideAnimator.getAnimatedValue(), 0f);
                scroller.showHideAnimator.setDuration(500);
                scroller.showHideAnimator.start();
                break;
        }
    }
}
