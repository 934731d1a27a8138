/*
 * Reading and writing both compare the slot's key with the inherited cache file through
 * MediaEntry.equals, so a slot holding any other file counts as a miss for reads and gets replaced
 * on writes.
 */
package app.image;

import app.common.HotSpot;

import app.filebrowser.SelectionModel;
import app.util.ValueHolder;
import app.media2.BaseMediaFile;
import app.media2.MediaEntry;
import app.storage.CachingSource;
import app.storage.DataSource;

/**
 * Keeps one media file's bytes in the single SelectionModel.current slot. Caching another file
 * replaces it.
 */
public final class DiskCache extends CachingSource {
    @Override
    public final byte[] loadCached() {
        HotSpot hotSpot = SelectionModel.current;
        ValueHolder entry = null;
        // An empty slot, or one keyed by another file, yields null.
        if (hotSpot != null && ((MediaEntry)hotSpot.key).equals(cache)) {
            entry = (ValueHolder)hotSpot.value;
        }
        return entry != null ? (byte[])entry.value : null;
    }

    @Override
    public final void cacheBytes(final byte[] bytes) {
        final ValueHolder entry = new ValueHolder(5, bytes);
        HotSpot current = SelectionModel.current;
        BaseMediaFile mediaFile = cache;
        // A matching slot is reused and only its value is swapped; otherwise a new slot replaces
        // the shared one for every DiskCache.
        if (current == null || !((MediaEntry)current.key).equals(mediaFile)) {
            current = new HotSpot(9, mediaFile);
            SelectionModel.current = current;
        }
        current.value = entry;
    }

    public DiskCache(final BaseMediaFile mediaFile, final DataSource dataSource) {
        super(mediaFile, dataSource);
    }
}
