package app.drawable;

import android.animation.TimeInterpolator;

/**
 * Stand-in for appcompat's private AnimatedStateListDrawableCompat.FrameInterpolator (not public
 * API): maps the animator's time fraction to a frame position, each frame held for its own
 * duration (durations in play order, their sum in totalDuration).
 */
public final class FrameInterpolator implements TimeInterpolator {
    public int[] durations;
    public int frameCount;
    public int totalDuration;

    @Override
    public float getInterpolation(float input) {
        int remaining = (int) (input * totalDuration + 0.5f);
        int frame = 0;
        while (frame < frameCount && remaining >= durations[frame]) {
            remaining -= durations[frame];
            frame++;
        }
        float frameElapsed = frame < frameCount ? remaining / (float) totalDuration : 0;
        return frame / (float) frameCount + frameElapsed;
    }
}
