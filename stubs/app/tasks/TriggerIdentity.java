/*
 * Stand-in for play-services-measurement (not served by Maven): one screen as the measurement
 * service names it. Only what EventTask calls.
 */
package app.tasks;

/** A screen: its name, its class and the time (id) it was entered; toString gives the name. */
public final class TriggerIdentity {
    public final String screenName;
    public final String screenClass;
    public final long time;

    public TriggerIdentity(String screenName, String screenClass, long time) {
        this.screenName = screenName;
        this.screenClass = screenClass;
        this.time = time;
    }

    @Override
    public String toString() {
        return screenName != null ? screenName : screenClass;
    }
}
