package animation.state;

import android.animation.TimeInterpolator;

/**
 * The timing of one property's animator in an AnimatorSpec: delay, duration, interpolator and
 * repeat settings (material's MotionTiming keeps these private, so AnimatorSpec sets them here).
 * Two timings are equal when all five parts are.
 */
public final class AnimatorTiming {
    public long delay;
    public long duration;
    public TimeInterpolator interpolator;
    public int repeatCount;
    public int repeatMode;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AnimatorTiming)) {
            return false;
        }
        AnimatorTiming other = (AnimatorTiming) obj;
        return delay == other.delay && duration == other.duration && repeatCount == other.repeatCount
                && repeatMode == other.repeatMode && interpolator.getClass().equals(other.interpolator.getClass());
    }

    @Override
    public int hashCode() {
        int result = (int) (delay ^ (delay >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        result = 31 * result + interpolator.getClass().hashCode();
        result = 31 * result + repeatCount;
        return 31 * result + repeatMode;
    }

    @Override
    public String toString() {
        return "\n" + getClass().getName() + '{' + Integer.toHexString(System.identityHashCode(this)) + " delay: "
                + delay + " duration: " + duration + " interpolator: " + interpolator.getClass() + " repeatCount: "
                + repeatCount + " repeatMode: " + repeatMode + "}\n";
    }
}
