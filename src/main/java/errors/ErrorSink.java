package errors;

/**
 * Receives the errors of background work (listing, info building). The method is called under
 * two names: an implementation overrides one of them, and the other forwards to it.
 */
public interface ErrorSink {
    default void error(String message, Throwable t) {
        onError(message, t);
    }

    default void onError(String message, Throwable t) {
        error(message, t);
    }
}
