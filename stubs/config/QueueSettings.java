package config;

/**
 * Stand-in for the on-demand upload part of Crashlytics' Settings (firebase-crashlytics is not
 * served by Maven): the report queue's capacity, how fast it drains, and the drain interval in
 * seconds.
 */
public class QueueSettings {
    public final double capacity;
    public final double refillRate;
    public final int refillInterval;

    public QueueSettings(double capacity, double refillRate, int refillInterval) {
        this.capacity = capacity;
        this.refillRate = refillRate;
        this.refillInterval = refillInterval;
    }
}
