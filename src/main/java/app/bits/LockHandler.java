package app.bits;

/**
 * Receives the notice a file system keeps for the user (e.g. a damaged directory found while
 * listing), once a handler is set.
 */
public interface LockHandler {
    void register(LockHandle handle);
}
