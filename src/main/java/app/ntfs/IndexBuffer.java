/*
 * Wraps one index record read from disk and holds its entries either as raw bytes or as a parsed
 * list. The constructor checks the magic, removes fixups and validates the entry bounds;
 * loadEntries parses the entries lazily through the codec, and each mutator sets flag bit 2. write
 * rebuilds the buffer from its header plus the entry list when entries changed, then applies
 * fixups only around the channel write. Nodes compare and hash by the VCN at offset 16.
 */
package app.ntfs;

import app.bits.AttributeException;
import app.io.AbstractSectorFileSystem;
import app.io.ChannelOutput;
import app.text.TextFormatter;
import app.text.ErrorMessages;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IndexBuffer implements TreeNode, Dirtyable {
    public ByteBuffer buffer;
    public ArrayList<AbstractRecord> entries;
    // bit 1: header changed, bit 2: entries changed
    public byte       flags;
    public NtfsRecords codec;

    /**
     * True means the parsed entries would not fit in the fixed capacity that write rebuilds into:
     * capacity minus the header end (24 plus the entries offset) minus the summed entry sizes is
     * negative. Unparsed entries came from the buffer, so they count as fitting.
     */
    @Override
    public final boolean containsRecord(FileRecord rec) {
        if (entries == null) return false;

        // Entries no longer fit behind the index header
        return buffer.capacity() -
               (24 + buffer.getInt(24)) -
               IndexTreeManager.sumEntrySizes(entries) < 0;
    }

    @Override
    public final long getLength() {
        // VCN of this buffer
        return buffer.getLong(16);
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
        // The caller's list is copied into a new ArrayList rather than kept.
        entries = new ArrayList(items);
        flags |= 2;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (! (o instanceof IndexBuffer)) return false;

        IndexBuffer that = (IndexBuffer) o;
        return getLength() == that.getLength();
    }

    @Override
    public final int hashCode() {
        // The VCN truncated to int keeps hashCode consistent with equals, which compares only
        // VCNs.
        return (int) getLength();
    }

    public final void write(ChannelOutput chOut) throws IOException {
        // Entry flags only count unless the flags are exactly "entries changed"
        if (flags != 2 && entries != null) {
            byte dirty = 0;
            for (AbstractRecord e : entries) dirty |= e.flags;
            // Any entry carrying a flag marks the whole buffer, so a change inside one entry
            // reaches the rebuild below.
            flags |= dirty;
        }

        if (flags == 0) return;

        if (flags != 0 && entries != null) {
            // Only the header changed: dropping the parsed list makes the next access re-parse
            // from the buffer that is about to be written.
            if (flags == 1) {
                flags |= 1;
                entries = null;
            } else {
                // Rebuild the buffer from its header and the current entries
                ByteBuffer newBuff = AbstractSectorFileSystem
                                         .allocateBuffer(buffer.capacity(),
                                                         buffer.isDirect());
                // The limit ends at the entries offset, so only header bytes are copied ahead of
                // the entries.
                buffer.clear().limit(24 + buffer.getInt(24));
                newBuff.put(buffer);

                boolean children = false;
                for (AbstractRecord ent : entries) {
                    // Byte 36 becomes 1 if any entry has flag 1, else 0.
                    children |= ent.hasFlag(1);

                    ent.buffer.clear();
                    newBuff.put(ent.buffer);
                }

                buffer = newBuff;
                buffer.put(36, (byte) (children ? 0x1 : 0x0));
                // The used size at offset 28 is measured from offset 24, as loadEntries reads it;
                // e.g. a header ending at 64 plus two 40-byte entries ends at 144, stored as 120.
                buffer.putInt(28, buffer.position() - 24);

                // Flags set to 1 let the output step below run, and the null list makes later
                // reads parse the rebuilt buffer.
                flags = 1;
                entries = null;
            }
        }

        ByteBuffer data = buffer;
        int        end  = data.capacity();
        data.clear().limit(end);
        // Fixups are inserted only for the write; finally removes them even if the write throws,
        // so the in-memory buffer keeps its plain bytes.
        NtfsVolume.insertFixups(data);
        try {
            chOut.write(data);
        } finally {
            NtfsVolume.removeFixups(data);
        }
    }

    @Override
    public final void addFlags(byte b) {
        flags |= b;
    }

    @Override
    public final AbstractRecord remove(int idx) {
        AbstractRecord removed = (AbstractRecord) loadEntries().remove(idx);
        // Flag bit 2 is set unless the removed element was itself null.
        if (removed != null) flags |= 2;

        return removed;
    }

    @Override
    public final String toString() {
        String allRecords = entries == null ? "" : " " + entries;
        return ErrorMessages.merge("VCN: 0x", Long.toHexString(getLength()), allRecords);
    }

    public final List loadEntries() {
        if (entries == null) {
            // End and start are both relative to offset 24; wrapRecord must advance the position
            // on each call for this loop to finish.
            buffer.limit(24 + buffer.getInt(28))
                  .position(24 + buffer.getInt(24));
            ArrayList<AbstractRecord> list = new ArrayList<>();
            while (buffer.hasRemaining()) list.add(codec.wrapRecord(buffer));
            entries = list;
        }
        return entries;
    }

    public IndexBuffer() {
    }

    public IndexBuffer(NtfsRecords type, ByteBuffer data) throws IOException {
        this.codec = type;

        int magic = data.getInt(0);
        // "INDX"
        if (magic != 0x58444E49)
            throw new AttributeException(
                                                 TextFormatter.format("Expected Index Magic: ",
                                                        Integer.toHexString(magic)));

        // Fixups are removed before any header field is read, so the bounds checked below are the
        // real values.
        NtfsVolume.removeFixups(data);

        // Entries must lie between the index header and the end of the buffer
        int entriesOffset = data.getInt(24);
        int entriesSize   = data.getInt(28);
        // These checks keep the limit and position later set by loadEntries inside the capacity.
        if (entriesOffset < 0 || entriesSize < entriesOffset ||
            entriesSize > data.capacity() - 24)
            throw new AttributeException(
                                                 TextFormatter.format("Invalid index entry bounds: ",
                                                        Integer.toHexString(entriesOffset)));

        buffer = data;
    }
}
