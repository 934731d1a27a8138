package app.transport.backend;

/**
 * Stand-in for Firebase data transport's backend (where events are sent).
 */
public interface Backend {
}
