package app.image;

import app.common.HotSpot;

import app.filebrowser.FileBrowserHolder;
import app.holder.TaggedValue;
import app.media2.BaseMediaFile;
import app.media2.MediaEntry;
import app.storage.CachingSource;
import app.storage.DataSource;

/**
 * Keeps one media file's bytes in the single FileBrowserHolder.current slot. Caching another file
 * replaces it.
 */
public final class DiskCache extends CachingSource {
    @Override
    public final byte[] loadCached() {
        HotSpot hotSpot = FileBrowserHolder.current;
        TaggedValue entry = null;
        // A hit requires the slot's key to equal this file. Anything else is a miss.
        if (hotSpot != null && ((MediaEntry)hotSpot.key).equals(cache)) {
            entry = (TaggedValue)hotSpot.value;
        }
        return entry != null ? (byte[])entry.value : null;
    }

    @Override
    public final void cacheBytes(final byte[] bytes) {
        final TaggedValue entry = new TaggedValue(5, bytes);
        HotSpot current = FileBrowserHolder.current;
        BaseMediaFile mediaFile = cache;
        // Reuses the slot for the same file. Otherwise a new one evicts the previous file.
        if (current == null || !((MediaEntry)current.key).equals(mediaFile)) {
            current = new HotSpot(9, mediaFile);
            FileBrowserHolder.current = current;
        }
        current.value = entry;
    }

    public DiskCache(final BaseMediaFile mediaFile, final DataSource dataSource) {
        super(mediaFile, dataSource);
    }
}
