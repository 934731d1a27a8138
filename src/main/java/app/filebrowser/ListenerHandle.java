package app.filebrowser;

import app.util.CommonUtils;

/**
 * Listener handle.
 */
public final class ListenerHandle extends CommonUtils {
}
