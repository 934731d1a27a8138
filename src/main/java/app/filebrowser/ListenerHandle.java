package app.filebrowser;

/**
 * Listener handle: the loader's entry in the shared transfer listeners.
 */
public final class ListenerHandle {
}
