package app.transport.sync;

/**
 * Stand-in for Firebase data transport's critical-section guard of the event store.
 */
public interface Guard {
}
