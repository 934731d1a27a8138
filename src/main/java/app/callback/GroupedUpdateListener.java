package app.callback;

import android.animation.ValueAnimator;

import app.ui.FastScroller;

/**
 * Follows an animation of a list part, by kind; kind 1 gives a FastScroller's bars the
 * animation's opacity.
 */
public final class GroupedUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public GroupedUpdateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        FastScroller scroller = (FastScroller) target;
        int alpha = (int) (255 * (float) animation.getAnimatedValue());
        scroller.verticalThumb.setAlpha(alpha);
        scroller.verticalTrack.setAlpha(alpha);
        scroller.recyclerView.invalidate();
    }
}
