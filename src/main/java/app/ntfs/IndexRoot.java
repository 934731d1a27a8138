/*
 * Holds the resident index root and its entries, which are either parsed lazily from the buffer or
 * edited as a list. loadEntries picks a codec from the collation type and wraps the entries from a
 * little-endian slice; the mutators set flag bit 2, and getBuffer then rebuilds the attribute from
 * the first 20 bytes after the attribute header plus the current entries. containsRecord tells
 * whether the root has outgrown its file record, and getFlags merges entry flags without changing
 * any state.
 */
package app.ntfs;

import errors.CollationException;
import app.io.AbstractSectorFileSystem;
import app.text.ErrorMessages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Index root kept resident in a file record. Entries are parsed lazily from behind the root and
 * node headers that begin at getHeaderSize().
 */
public final class IndexRoot extends ResidentAttribute implements TreeNode {
    public ArrayList<AbstractRecord> entries;

    @Override
    public final boolean containsRecord(FileRecord rec) {
        // More than four parsed entries count as outgrown, whatever space is left.
        if (entries != null && entries.size() > 4) return true;

        int freeSpace;
        // Locks the record so its attribute list stays fixed while the sizes are summed.
        synchronized (rec) {
            // Free space is the int at offset 28 minus the short at 20, minus the sentinel's
            // capacity, minus each attribute's capacity; e.g. 1024 - 56 - 8 - 900 = 60 leaves
            // room.
            freeSpace = rec.buffer.getInt(28) - rec.buffer.getShort(20) -
                        Attribute.sentinelBuffer.capacity();
            for (Object a : rec.attributes)
                freeSpace -= ((Attribute) a).getBuffer().capacity();
        }

        /* Space left in the file record after all of its attributes. */
        if (freeSpace < 0) return true;
        return false;
    }

    @Override
    public final long getLength() {
        // Returns -1 instead of a VCN, which sets the root apart from IndexBuffer nodes that
        // report the VCN at offset 16.
        return -1L;
    }

    @Override
    public final List getItems() {
        return Collections.unmodifiableList(loadEntries());
    }

    @Override
    public final void insertItem(int idx, AbstractRecord item) {
        loadEntries().add(idx, item);
        flags |= 2;
    }

    @Override
    public final void addItems(List items) {
        entries = new ArrayList(items);
        flags |= 2;
    }

    @Override
    public final synchronized ByteBuffer getBuffer() {
        int eBytes = 0;
        if (entries != null) {
            for (AbstractRecord e : entries) {
                // Entry flags are merged into this attribute's flags, so an entry carrying bit 2
                // also triggers the rebuild.
                flags |= e.flags;
                // Entry length is the unsigned short at offset 8 of each entry.
                eBytes += e.buffer.getShort(8) & 0xFFFF;
            }
        }

        // Rebuild the attribute from its header and the current entries
        if ((flags & 2) == 2) {
            byte  iFlags = buffer.get(getHeaderSize() + 28);
            short start  = getHeaderSize();

            // The 32 covers the 16-byte root header and the 16-byte node header; e.g. entries of
            // 16 and 24 bytes give eBytes 40 and nUsed 72, and with start 24 the total is 96.
            int nUsed = eBytes + 32;
            int total = start + nUsed;
            ByteBuffer newBuf = AbstractSectorFileSystem.allocateBuffer(NtfsVolume.alignEight(total),
                                               buffer.isDirect());

            // Copies the attribute header, the root header and the node's entries offset, so the
            // relative puts that follow continue at start + 20.
            buffer.clear().limit(start + 20);
            newBuf.put(buffer);
            buffer.clear();

            // Offset 4 gets the new attribute length and offset 16 the new value length.
            newBuf.putInt(4, newBuf.capacity());
            newBuf.putInt(16, nUsed);
            // The total and allocated sizes are both eBytes + 16, counted from the node header
            // with the entries offset taken as 16.
            newBuf.putInt(eBytes + 16);
            newBuf.putInt(eBytes + 16);
            newBuf.putInt(iFlags);

            for (AbstractRecord e : entries) newBuf.put((ByteBuffer) e.buffer.clear());

            buffer = newBuf;
        }

        return buffer;
    }

    @Override
    public final byte getFlags() {
        byte dirty = flags;
        if (entries != null)
            for (AbstractRecord e : entries) dirty |= e.flags;

        return dirty;
    }

    @Override
    public final AbstractRecord remove(int idx) {
        AbstractRecord removed = (AbstractRecord) loadEntries().remove(idx);
        if (removed != null) flags |= 2;

        return removed;
    }

    public final NtfsRecords getCollation() {
        // The collation type at offset 4 of the root header picks the codec; any other value
        // throws CollationException.
        int type = buffer.getInt(getHeaderSize() + 4);
        switch (type) {
        case 19:
            return SecondaryEntry.COMPARATOR;
        case 16:
            return Record.decoder;
        case 1:
            return IndexEntry.factory;
        default:
            throw new CollationException(ErrorMessages.format(type,
                                                "Unsupported collation type: "));
        }
    }

    public final List loadEntries() {
        if (entries == null) {
            short start        = getHeaderSize();
            // Long arithmetic keeps a corrupt offset from wrapping before the bounds check; e.g.
            // start 24, offset 16 and total 72 give first 56 and last 112.
            long  first        = (long) start + 16 + buffer.getInt(start + 16);
            long  last         = first + buffer.getInt(start + 20) - 16;
            if (first < 0 || last < first || last > buffer.capacity())
                throw new IllegalStateException("Index root entries out of bounds");
            int   entriesStart = (int) first;
            // This is a length, not an end position, so the limit is start plus this length.
            int   entriesEnd   = (int) (last - first);
            buffer.limit(entriesEnd + entriesStart);
            buffer.position(entriesStart);
            ByteBuffer eBuff = buffer.slice();
            // A slice starts out big-endian, so the little-endian order has to be set again.
            eBuff.order(ByteOrder.LITTLE_ENDIAN);
            NtfsRecords codec = getCollation();
            ArrayList<AbstractRecord> list = new ArrayList<>();
            while (eBuff.hasRemaining()) list.add(codec.wrapRecord(eBuff));
            entries = list;
        }
        return entries;
    }

    public IndexRoot(int attrInstance, ByteBuffer data) {
        super(attrInstance, data);
    }
}
