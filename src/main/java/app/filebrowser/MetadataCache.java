package app.filebrowser;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries the list shows right now, by the id of the row holding each; their metadata is
 * loaded first.
 */
public final class MetadataCache {
    public final ConcurrentHashMap<Integer, Object> entries = new ConcurrentHashMap<>();
}
