/*
 * Streams the records of an index. call() first returns each item of the index root. When a root
 * flag byte and a non-empty bitmap allow it, call() then pulls IndexBuffer after IndexBuffer from
 * an IndexBufferReader and returns their items. It yields null once everything is used up, and
 * closes the reader at that point.
 */
package app.ntfs;

import java.util.BitSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

public final class AttributeIterator implements Callable, AutoCloseable {
    public Iterator iterator;
    public IndexBufferReader extraSource;

    public AttributeIterator(IndexTreeManager treeManager, NtfsVolume volume) {
        this.iterator = ((IndexRoot) treeManager.indexRoot).getItems().iterator();
        IndexRoot indexRoot = (IndexRoot) treeManager.indexRoot;
        // The extra reader is created only when this root byte equals 1 and the loaded bitmap has
        // at least one set bit. Otherwise only the root items are returned.
        if (indexRoot.buffer.get(indexRoot.getHeaderSize() + 28) == 1) {
            BitSet bitmap = treeManager.loadBitmap();
            if (bitmap != null && bitmap.cardinality() != 0) {
                this.extraSource = new IndexBufferReader(treeManager, volume);
            }
        }
    }

    @Override
    public final AbstractRecord call() {
        if (this.iterator.hasNext()) {
            return (AbstractRecord) iterator.next();
        }
        IndexBufferReader indexBufferReader = this.extraSource;
        if (indexBufferReader != null) {
            IndexBuffer call = indexBufferReader.call();
            if (call != null) {
                this.iterator = call.getItems().iterator();
                // Recursing lets an IndexBuffer with no items fall through to the next buffer.
                return call();
            }
            close();
        }
        return null;
    }

    @Override
    public final void close() {
        IndexBufferReader indexBufferReader = this.extraSource;
        if (indexBufferReader != null) {
            indexBufferReader.close();
            this.extraSource = null;
        }
    }
}
