package app.tasks;

/**
 * Work that can be stopped before it finishes (e.g. a directory listing).
 */
public interface Cancelable {
    /** Stops the work; true when it was still running. */
    boolean cancel();
}
