/*
 * Lists a directory on the calling thread and wraps each child in a typed entry. The entries go to
 * a FileInfoLoader in timed batches: at most one setItems, followed by addItems calls. The scan
 * then either calls finish or, when some entries need metadata, submits a MetadataLoadTask to the
 * I/O executor and hands it this task. A null child list and listing errors are reported through
 * error. Cancelling sets a flag the loop checks for each child, and a cancelled scan returns
 * without calling the callback again.
 */
package app.filebrowser;

import android.os.SystemClock;
import android.util.SparseArray;

import app.browser.IoExecutor;
import app.media.ImageUtils;
import app.media2.FileTypeRegistry;
import app.media2.TypedEntry;
import app.storage.VirtualFile;
import app.tasks.Cancelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class DirectoryScanTask implements Runnable, Cancelable {

    public final FileInfoLoader callback;

    public final VirtualFile directory;

    /**
     * Volatile so a cancel from another thread is seen by the running scan.
     */
    public volatile boolean cancelled;

    /**
     * Null until the scan has entries that need metadata.
     */
    public MetadataLoadTask loader;

    public DirectoryScanTask(final FileInfoLoader callback, final VirtualFile directory) {
        this.callback = callback;
        this.directory = directory;
    }

    @Override
    public final void run() {
        try {
            if (cancelled) {
                return;
            }
            final VirtualFile[] children = directory.getChildren();
            if (children == null) {
                throw new IOException("Get Files Failed.");
            }
            final ArrayList list = new ArrayList();
            final SparseArray<TypedEntry> sparseArray = new SparseArray<TypedEntry>();
            long deadline = SystemClock.elapsedRealtime() + 500L;
            boolean first = true;
            for (int i = 0; i < children.length; ++i) {
                final VirtualFile virtualFile = children[i];
                if (cancelled) {
                    return;
                }
                if (virtualFile.isDirectory()) {
                    // Directories get a fixed type code and never go to the metadata loader.
                    list.add(new TypedEntry(virtualFile, (byte) 16));
                } else {
                    final TypedEntry entry;
                    final byte typeCodeOf = FileTypeRegistry.typeCodeOf(ImageUtils.getExtension(virtualFile.getName()));
                    // Only files whose type code has any of its low three bits set are kept, keyed
                    // by child index, for metadata loading.
                    if ((typeCodeOf & 0x7) != 0x0) {
                        entry = new TypedEntry(virtualFile, typeCodeOf);
                        sparseArray.put(i, entry);
                    } else {
                        entry = new TypedEntry(virtualFile, typeCodeOf);
                    }
                    if (cancelled) {
                        return;
                    }
                    list.add(entry);
                    // Deliver partial results at most every 500 ms; the first batch goes through setEntries.
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        if (first) {
                            // Copied because list is cleared and reused right after.
                            callback.setItems(new ArrayList<TypedEntry>(list));
                            first = false;
                        } else {
                            callback.addItems(new ArrayList<TypedEntry>(list));
                        }
                        list.clear();
                        deadline = SystemClock.elapsedRealtime() + 500L;
                    }
                }
            }
            // An empty directory still gets setItems with an empty list, so the callback learns
            // the result.
            if (first || !list.isEmpty()) {
                if (first) {
                    callback.setItems(list);
                } else {
                    callback.addItems(list);
                }
            }
            if (sparseArray.size() == 0) {
                callback.finish();
                return;
            }
            final MetadataLoadTask loader = new MetadataLoadTask(sparseArray, this, callback.getLoadOptions());
            this.loader = loader;
            // The priority byte depends on whether the loader's pending entries are empty;
            // pendingEntries must be a ConcurrentHashMap for this cast.
            IoExecutor.getInstance().submit(loader, ((ConcurrentHashMap) loader.pendingEntries).isEmpty() ? (byte)48 : (byte)19);
        } catch (IOException ex) {
            callback.error("List Files Failed.", ex);
        }
    }

    @Override
    public final String toString() {
        return DirectoryScanTask.class.getSimpleName() + ": " + directory.getCanonicalPath();
    }

    @Override
    public final boolean cancel() {
        // The scan and its metadata loading stop at their next check of the flag.
        final boolean wasRunning = !cancelled;
        cancelled = true;
        return wasRunning;
    }
}
