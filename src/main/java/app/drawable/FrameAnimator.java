/*
 * Plays an AnimationDrawable's frames by animating its "currentIndex" property with an
 * ObjectAnimator, either forward or reversed. The constructor records each frame's duration, in
 * play order, in a FrameInterpolator and sets the animator's total duration to their sum. start,
 * stop and reverse all act on that one animator.
 */
package app.drawable;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;

import transitions.DrawableTransition;

public final class FrameAnimator extends DrawableTransition {
    public final ObjectAnimator animator;
    public final boolean reversible;

    public FrameAnimator(AnimationDrawable drawable, boolean reversed, boolean reversible) {
        int frameCount = drawable.getNumberOfFrames();
        int index = 0;
        int fromFrame;
        if (reversed) {
            fromFrame = frameCount - 1;
        } else {
            fromFrame = 0;
        }

        int toFrame;
        if (reversed) {
            toFrame = 0;
        } else {
            toFrame = frameCount - 1;
        }

        FrameInterpolator interpolator = new FrameInterpolator();
        int count = drawable.getNumberOfFrames();
        interpolator.frameCount = count;
        int[] existing = interpolator.durations;
        // Durations are stored in play order: reversed, with three frames of 100, 200 and 300 ms,
        // this gives [300, 200, 100], a total of 600 ms, and the index animates from 2 down to 0.
        if (existing == null || existing.length < count) {
            interpolator.durations = new int[count];
        }

        int[] durations = interpolator.durations;
        int totalDuration = 0;

        for (; index < count; ++index) {
            int frame;
            if (reversed) {
                frame = count - index - 1;
            } else {
                frame = index;
            }

            totalDuration += durations[index] = drawable.getDuration(frame);
        }

        interpolator.totalDuration = totalDuration;
        ObjectAnimator frameAnimator = ObjectAnimator.ofInt(drawable, "currentIndex", new int[]{fromFrame, toFrame});
        // Auto-cancel stops any other ObjectAnimator running on the same target and property when
        // this one starts.
        frameAnimator.setAutoCancel(true);
        frameAnimator.setDuration((long) interpolator.totalDuration);
        frameAnimator.setInterpolator(interpolator);
        this.reversible = reversible;
        this.animator = frameAnimator;
    }

    @Override
    public final boolean canReverse() {
        // Returns the flag given at construction; reverse acts on the animator whatever this
        // returns.
        return this.reversible;
    }

    @Override
    public final void reverse() {
        ObjectAnimator target = this.animator;
        target.reverse();
    }

    @Override
    public final void start() {
        ObjectAnimator target = this.animator;
        target.start();
    }

    @Override
    public final void stop() {
        ObjectAnimator target = this.animator;
        target.cancel();
    }
}
