/*
 * Stand-in for play-services-measurement (not served by Maven): the measurement flags.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

/** Flags with their default values. */
public final class Flags {
    /** Time between engagement events, in ms (one hour). */
    public static final Flag ENGAGEMENT_INTERVAL = new Flag(3600000L);

    private Flags() {
    }

    /** A flag value; get(override) gives the override when there is one. */
    public static final class Flag {
        public final Object defaultValue;

        public Flag(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Object get(Object override) {
            return override != null ? override : defaultValue;
        }
    }
}
