package E1;

/**
 * Stand-in for play-services-measurement's task that handles "triggers available" (kind 19) and
 * "batches available" (kind 18) on the measurement worker (not served by Maven). The uploads it
 * starts there are not part of this build, so running it only logs the kind.
 */
public final class E_2 implements Runnable {
    public final int kind;
    public final Object target;

    public E_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        android.util.Log.v("FA", "Measurement task " + kind);
    }
}
