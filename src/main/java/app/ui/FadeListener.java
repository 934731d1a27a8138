/*
 * Settles the fade state of a FastScroller when its show/hide animator finishes. A cancel only
 * sets a flag. The animator still delivers an end callback after a cancel, and the flag makes that
 * one end be ignored and reset. A real end reads the animator's final value to decide between out
 * and in. Both kind branches behave the same.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.recyclerview.widget.RecyclerView;

public final class FadeListener extends AnimatorListenerAdapter {
    public final int kind;
    /**
     * Set by a cancel and consumed by the next end callback, so a fade that show interrupted does
     * not overwrite its new fade-in state.
     */
    public boolean canceled;
    public final RecyclerView.ItemDecoration owner;

    public FadeListener(RecyclerView.ItemDecoration owner, int kind) {
        this.kind = kind;
        canceled = false;
        this.owner = owner;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        switch (kind) {
            case 0:
                canceled = true;
                return;
            default:
                canceled = true;
                return;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 0:
                // owner must be a FastScroller, or the cast throws.
                FastScroller obj = (FastScroller) owner;
                if (canceled) {
                    canceled = false;
                    return;
                }
                // A final value of 0 means the fade went out, so the scroller is marked out and
                // hidden. Any other value marks it fully in (2) and requests a redraw.
                if (((Float) obj.showHideAnimator.getAnimatedValue()).floatValue() == 0.0f) {
                    obj.animationState = 0;
                    obj.setState(0);
                    return;
                } else {
                    obj.animationState = 2;
                    obj.recyclerView.invalidate();
                    return;
                }
            default:
                FastScroller obj0 = (FastScroller) owner;
                if (canceled) {
                    canceled = false;
                    return;
                }
                if (((Float) obj0.showHideAnimator.getAnimatedValue()).floatValue() == 0.0f) {
                    obj0.animationState = 0;
                    obj0.setState(0);
                    return;
                } else {
                    obj0.animationState = 2;
                    obj0.recyclerView.invalidate();
                    return;
                }
        }
    }
}
