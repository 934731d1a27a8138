package app.browser;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.SelectableFrameLayout;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.decode.Decoders;
import app.filebrowser.BrowserState;
import app.filebrowser.FileInfoLoader;
import app.filebrowser.MetadataCache;
import app.filebrowser.MetadataLoader;
import app.filebrowser.StateSource;
import app.files.ResolvedSource;
import app.files.Volume;
import app.thumbnail.BitmapTask;
import app.loader.LoadTask;
import app.media2.BitmapRequest;
import app.media2.DualSourceEntry;
import app.media2.MediaEntry;
import app.media2.SourcedEntry;
import app.media2.TypedEntry;
import app.sources.CompositeSource;
import app.sources.EntryNode;
import app.thumbnail.BitmapSource;
import app.thumbnail.ImageTarget;

/**
 * Thumbnail holder that registers its item for metadata loading under its own id and queues the
 * bitmap load.
 */
public abstract class MediaViewHolder extends BitmapViewHolder {
    /**
     * Starts at -1, so the first holder gets 0. Ids are never reused and key the metadata cache
     * entries.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(-1);
    public final int id;
    public final MediaAdapterBase adapter;

    public MediaViewHolder(View view, BitmapView imageView, MediaAdapterBase mediaAdapter) {
        super(view, imageView);
        id = idCounter.incrementAndGet();

        FileListFragment<?> host = (FileListFragment<?>) (this.adapter = mediaAdapter).host;
        view.setOnLongClickListener(host);
        setListener(host);
    }

    @Override
    public void bindItem(MediaEntry item) {
        super.bindItem(item);

        MediaAdapterBase mediaAdapter = adapter;
        BrowserState viewModel = ((StateSource) mediaAdapter.host).snapshot();
        if (item instanceof TypedEntry) {
            int type = ((TypedEntry) item).type;
            // Only types with any of bits 0–2 set qualify, and only when the state is a
            // FileInfoLoader. For example, type 5 qualifies and type 8 does not.
            if ((type & 7) != 0 && viewModel instanceof FileInfoLoader) {
                // Register the item for metadata loading under this holder's id
                Integer key = id;
                MetadataLoader metadataLoader = ((FileInfoLoader) viewModel).metadataLoader;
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
        boolean inActionMode = (host.actionMode != null);
        // The check box shows only in action mode, and it is checked only when the item is also in
        // the selection.
        setCheckState(inActionMode, inActionMode && (viewModel.selection.contains(item)));
    }

    @Override
    public final Drawable createPlaceholder(MediaEntry item) {
        return adapter.drawableCache.getIcon(item.getTypeCode());
    }

    public void setCheckState(boolean visible, boolean checked) {
        SelectableFrameLayout frameLayout =
                (SelectableFrameLayout) containerView;
        frameLayout.setCheckable(visible);
        frameLayout.setSelected(checked);
    }

    @Override
    public final LoadTask createLoadTask() {
        IoExecutor executor = IoExecutor.getInstance();
        SourcedEntry entry = boundItem;
        ImageTarget target = imageTarget;
        ResolvedSource resolved = entry.resolve(entry.source);
        ResolvedSource none = ResolvedSource.NONE;
        ResolvedSource source;
        BitmapSource bitmapSource;
        // When the primary source does not resolve, only a DualSourceEntry falls back to its
        // secondary source. Any other entry returns null and no task is queued.
        if (resolved == none) {
            if (!(entry instanceof DualSourceEntry)) {
                return null;
            }
            DualSourceEntry dualEntry = (DualSourceEntry) entry;
            source = dualEntry.resolve(dualEntry.secondarySource);
            if (source == none) {
                return null;
            }
            BitmapSource inner = Decoders.create(source,
                    new BitmapRequest(target, source.volume.getKey(), 0));
            bitmapSource = new CompositeSource(inner, dualEntry);
        } else {
            Volume volume = resolved.volume;
            source = new ResolvedSource(volume, new EntryNode(entry, resolved.node));
            bitmapSource = Decoders.create(source, new BitmapRequest(target, volume.getKey(), 0));
        }
        int priority;
        // Node kind 0 gets priority 53 and the secondary queue. Every other kind gets 18 and the
        // main queue. Both values go to nextId as a byte.
        if (source.node.getKind() == 0) {
            priority = 53;
        } else {
            priority = 18;
        }
        long taskId = executor.nextId((byte) priority);
        BitmapTask task = new BitmapTask(taskId, bitmapSource, this);
        if (priority == 18) {
            executor.mainQueue.execute(task);
            return task;
        }
        executor.secondaryQueue.execute(task);
        return task;
    }

    @Override
    public final void onError(String title, Throwable throwable) {
        adapter.host.onError(title, throwable);
    }

    @Override
    public final void onRecycle() {
        super.onRecycle();
        // The entry is removed only when recycling left no bound item, using the same id key that
        // bindItem stored.
        if (boundItem == null && ((StateSource) adapter.host).snapshot() instanceof FileInfoLoader) {
            FileInfoLoader loader = (FileInfoLoader) ((StateSource) adapter.host).snapshot();
            Integer key = id;
            MetadataLoader metadataLoader = loader.metadataLoader;
            MetadataCache cache = metadataLoader != null ? metadataLoader.cache : null;
            if (cache != null) {
                ((ConcurrentHashMap) cache.entries).remove(key);
            }
        }
    }
}
