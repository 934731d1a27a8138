package app.transport.api;

/**
 * Stand-in for Firebase data transport's schedule callback: told once an event was scheduled,
 * with the failure or null.
 */
public interface ScheduleCallback {
    void onScheduled(Exception exception);
}
