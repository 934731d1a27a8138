package app.tasks;

/**
 * Stand-in for play-services-measurement's measurement service (not served by Maven), with only
 * what StorageReceiver's kind 2 (the measurement app receiver) reads: the logger y, the flag
 * reader w, the worker z, and j, the check that a component was created.
 */
public final class r0_2 {
    public final V_2 y = new V_2();
    public final Flags w = new Flags();
    public final p0_2 z = new p0_2();

    public static void j(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    /** Reads a measurement flag: its default value, as no server config is loaded here. */
    public static final class Flags {
        public boolean y(String packageName, d1.E_2 flag) {
            return flag.defaultValue;
        }
    }
}
