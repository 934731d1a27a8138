package app.decode;

/**
 * Receives the outcome of a DecodeTask: the finished task on the main thread, and the error of a
 * failed decode on the thread that ran it.
 */
public interface DecodeCallback {
    void showDecoded(DecodeTask task);

    void showError(String message, Throwable error);
}
