package app.callback;

/**
 * Takes an exception that a piece of work ended with.
 */
public interface ErrorHandler {
    void store(Exception exception);
}
