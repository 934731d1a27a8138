package app.filebrowser;

import android.util.SparseArray;

import app.logging.Log2;
import app.media.ImageUtils;
import app.media2.BaseMediaFile;
import app.media2.FileTypeRegistry;
import app.media2.TypedEntry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Reads the metadata of the media files a DirectoryScanTask listed (those of the load options'
 * types) and puts the read file in place of each plain entry. Entries shown on screen go first;
 * the end of the work finishes the listing.
 */
public final class MetadataLoadTask implements Runnable {
    /** The entries still to read, by their index in the listing. */
    public final SparseArray<TypedEntry> entries;
    public final DirectoryScanTask scan;
    public final byte loadOptions;
    public final MetadataCache cache;
    /** Entries still to read that were on screen when the task was made. */
    public final ConcurrentHashMap<TypedEntry, Integer> pendingEntries = new ConcurrentHashMap<>();

    public MetadataLoadTask(SparseArray<TypedEntry> entries, DirectoryScanTask scan, byte loadOptions) {
        this.entries = entries;
        this.scan = scan;
        this.loadOptions = loadOptions;
        final MetadataLoadTask previous = scan.callback.metadataLoader;
        cache = previous != null ? previous.cache : new MetadataCache();
        scan.callback.metadataLoader = this;
        findVisible();
    }

    /**
     * Collects the entries still to read that are on screen now.
     */
    public final void findVisible() {
        synchronized (entries) {
            for (Object shown : cache.entries.values()) {
                // Rows may show entries already read.
                if (!(shown instanceof TypedEntry)) continue;
                int at = entries.indexOfValue((TypedEntry) shown);
                if (at >= 0) pendingEntries.put(entries.valueAt(at), entries.keyAt(at));
            }
        }
    }

    @Override
    public final void run() {
        final FileInfoLoader callback = scan.callback;
        while (!scan.cancelled) {
            TypedEntry entry;
            int index;
            synchronized (entries) {
                if (entries.size() == 0) break;
                if (pendingEntries.isEmpty()) findVisible();
                int at = -1;
                for (TypedEntry shown : pendingEntries.keySet()) {
                    pendingEntries.remove(shown);
                    at = entries.indexOfValue(shown);
                    if (at >= 0) break;
                }
                if (at < 0) at = 0;
                entry = entries.valueAt(at);
                index = entries.keyAt(at);
                entries.removeAt(at);
            }
            if ((entry.type & loadOptions) == 0) continue;
            try {
                final BaseMediaFile media = FileTypeRegistry.createMetaFile(
                        ImageUtils.getExtension(entry.file.getName()), entry.file, callback.getApplication());
                if (media == null) continue;
                media.createMetadata(callback.getApplication());
                if (!scan.cancelled) callback.replace(entry, index, media);
            } catch (RuntimeException e) {
                // A file whose metadata can't be read stays listed as it is.
                Log2.log(Level.WARNING, "MetadataLoadTask", entry.file.getName(), e);
            }
        }
        if (!scan.cancelled) callback.finish();
    }

    @Override
    public final String toString() {
        return MetadataLoadTask.class.getSimpleName() + ": " + scan.directory.getCanonicalPath();
    }
}
