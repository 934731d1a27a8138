/*
 * Binds a media entry into a selectable grid cell and starts the background decode of its
 * thumbnail. Each holder takes an id from a shared counter. While the holder is bound, that id
 * keys its entry in the host's metadata cache, and onRecycle removes the key once no item is
 * bound. bindItem also sets the check state from the host's action mode and the snapshot's
 * selection. createLoadTask picks an image source, wraps it in a bitmap task and submits it to one
 * of two IoExecutor queues.
 */
package app.browser;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.SelectableFrameLayout;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.decode.DecodeTask;
import app.filebrowser.ResultBase;
import app.filebrowser.FileInfoLoader;
import app.filebrowser.MetadataCache;
import app.filebrowser.MetadataLoadTask;
import app.filebrowser.StateSource;
import app.font.compat.TypefaceCompatHelper;
import app.image.MemoryCache;
import app.image.WebpEncoder;
import app.media.ImageElement;
import app.media.ProxyElement;
import app.thumbnail.BitmapTask;
import app.media2.BaseMediaFile;
import app.media2.BaseMetadataReader;
import app.media2.BitmapRequest;
import app.media2.MediaEntry;
import app.media2.TypedEntry;
import app.thumbnail.ImageTarget;

public abstract class MediaViewHolder extends BitmapViewHolder {
    /**
     * Starts at -1, so the first holder gets id 0. incrementAndGet keeps ids distinct across
     * threads.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(-1);
    public final int id;
    public final MediaAdapterBase adapter;

    public MediaViewHolder(View view, BitmapView imageView, MediaAdapterBase mediaAdapter) {
        super(view, imageView);
        id = idCounter.incrementAndGet();

        // The host must be a FileListFragment, or the cast throws. It serves as both the
        // long-click and the click listener.
        FileListFragment<?> host = (FileListFragment<?>) (this.adapter = mediaAdapter).host;
        view.setOnLongClickListener(host);
        setClickListener(host);
    }

    @Override
    public void bindItem(MediaEntry item) {
        super.bindItem(item);

        MediaAdapterBase mediaAdapter = adapter;
        // The host must implement StateSource. Its snapshot supplies both the metadata loader and
        // the current selection.
        ResultBase viewModel = ((StateSource) mediaAdapter.host).snapshot();
        if (item instanceof TypedEntry) {
            int type = ((TypedEntry) item).type;
            // Only typed entries with one of the low three type bits set are registered. For
            // example, type 5 is registered and type 8 is not.
            if ((type & 7) != 0 && viewModel instanceof FileInfoLoader) {
                // Register the item for metadata loading under this holder's id
                Integer key = id;
                MetadataLoadTask metadataLoader = ((FileInfoLoader) viewModel).metadataLoader;
                MetadataCache cache = metadataLoader != null ? metadataLoader.cache : null;
                if (cache != null) {
                    ConcurrentHashMap entries = (ConcurrentHashMap) cache.entries;
                    if (item == null) {
                        entries.remove(key);
                    } else {
                        entries.put(key, item);
                    }
                }
            }
        }

        FileListFragment host = (FileListFragment) mediaAdapter.host;
        // Check marks show only while an action mode is active. Outside it every cell is
        // unchecked, even if the selection still holds the item.
        boolean inActionMode = (host.actionMode != null);
        setCheckState(inActionMode, inActionMode && (viewModel.selection.contains(item)));
    }

    @Override
    public final Drawable createPlaceholder(MediaEntry item) {
        return adapter.drawableCache.getIcon(item.getTypeCode());
    }

    public void setCheckState(boolean visible, boolean checked) {
        SelectableFrameLayout frameLayout =
                (SelectableFrameLayout) itemView;
        frameLayout.setCheckable(visible);
        frameLayout.setSelected(checked);
    }

    @Override
    public final DecodeTask createLoadTask() {
        IoExecutor executor = IoExecutor.getInstance();
        BaseMediaFile entry = boundItem;
        ImageTarget target = this.target;
        // The entry's own descriptor is tried first, and ProxyElement.DEFAULT means there is none.
        // Only a BaseMetadataReader then gets a second try through its rotationInfo, with the
        // result wrapped in a WebpEncoder. If neither yields a descriptor, no task is made and
        // null is returned.
        ProxyElement resolved = entry.createDescriptor(entry.source);
        ProxyElement none = ProxyElement.DEFAULT;
        ProxyElement source;
        BitmapTask bitmapSource;
        if (resolved == none) {
            if (!(entry instanceof BaseMetadataReader)) {
                return null;
            }
            BaseMetadataReader dualEntry = (BaseMetadataReader) entry;
            source = dualEntry.createDescriptor(dualEntry.rotationInfo);
            if (source == none) {
                return null;
            }
            BitmapTask inner = TypefaceCompatHelper.createFontFamily(source,
                    new BitmapRequest(target, source.delegate.getRotation(), 0));
            bitmapSource = new WebpEncoder(inner, dualEntry);
        } else {
            ImageElement volume = resolved.delegate;
            // The primary source is rewrapped with a MemoryCache built from the entry and the
            // descriptor's reader.
            source = new ProxyElement(volume, new MemoryCache(entry, resolved.reader));
            bitmapSource = TypefaceCompatHelper.createFontFamily(source, new BitmapRequest(target, volume.getRotation(), 0));
        }
        int priority;
        // Source type 0 gets priority 53 and the secondary queue. Every other kind gets 18 and the
        // main queue. Both values go to nextSequence as a byte.
        if (source.reader.getType() == 0) {
            priority = 53;
        } else {
            priority = 18;
        }
        // Both 53 and 18 fit in a byte unchanged.
        long taskId = executor.nextSequence((byte) priority);
        DecodeTask task = new DecodeTask(taskId, bitmapSource, this);
        if (priority == 18) {
            executor.mainIoExecutor.execute(task);
            return task;
        }
        executor.slowIoExecutor.execute(task);
        return task;
    }

    @Override
    public final void showError(String title, Throwable throwable) {
        // Errors go to the host's onError instead of being handled in the holder.
        adapter.host.onError(title, throwable);
    }

    @Override
    public final void onRecycle() {
        super.onRecycle();
        // The key is removed only when no item remains bound after super.onRecycle. The snapshot
        // is fetched twice, once for the type check and once for the cast.
        if (boundItem == null && ((StateSource) adapter.host).snapshot() instanceof FileInfoLoader) {
            FileInfoLoader loader = (FileInfoLoader) ((StateSource) adapter.host).snapshot();
            Integer key = id;
            MetadataLoadTask metadataLoader = loader.metadataLoader;
            MetadataCache cache = metadataLoader != null ? metadataLoader.cache : null;
            if (cache != null) {
                ((ConcurrentHashMap) cache.entries).remove(key);
            }
        }
    }
}
