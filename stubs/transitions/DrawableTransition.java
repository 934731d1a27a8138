package transitions;

/**
 * Stand-in for appcompat's private AnimatedStateListDrawableCompat.Transition (not public API):
 * one animated transition between two states of a drawable, started and stopped by its owner.
 */
public abstract class DrawableTransition {
    public abstract void start();

    public abstract void stop();

    public void reverse() {
    }

    public boolean canReverse() {
        return false;
    }
}
