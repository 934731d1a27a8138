/*
 * Keeps a file record's attribute list: sorted entries naming each attribute and the record
 * holding it, plus the extension records (nodes) holding attributes the base record has no room
 * for. load reads the list once and fetches the other records it references. removeAttribute drops
 * an attribute and its entry together. writeAttributes moves attributes out of an overfull base
 * record, picks a resident or non-resident list, frees emptied extension records and writes the
 * entries back. The dirty byte collects change flags and is cleared after a write.
 */
package app.ntfs;

import app.bits.RunExtent;
import app.io.AbstractSectorFileSystem;
import app.io.ChannelOutput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AttributeList implements Dirtyable {

    /**
     * Reference of the base record; new extension records store it at offset 32.
     */
    public final long fileId;
    public byte dirty;
    /**
     * Stays null until load or the FileRecord constructor fills it; load treats null as not yet
     * loaded.
     */
    public ArrayList nodes;
    public ArrayList entries;

    public AttributeList(long fileId) {
        this.fileId = fileId;
    }

    /**
     * Starts a list for a record that has none: one entry per attribute except the list itself,
     * sorted, with no extension records. dirty is set to 2 so the next writeAttributes writes it.
     */
    public AttributeList(FileRecord fileRecord) {
        this(fileRecord.fileReference);
        nodes = new ArrayList(2);
        entries = new ArrayList(fileRecord.attributes.size());
        for (Object element : fileRecord.attributes) {
            Attribute attribute = (Attribute) element;
            if (attribute.type != Attribute.typeAttributeList) {
                entries.add(new AttributeEntry(attribute, fileRecord));
            }
        }
        Collections.sort(entries);
        dirty = 2;
    }

    public final void writeEntries(ByteBuffer buffer) {
        for (AttributeEntry entry : (ArrayList<AttributeEntry>) entries) {
            // clear() resets position and limit, so the whole entry is copied even if its buffer
            // was read before.
            entry.buffer.clear();
            buffer.put(entry.buffer);
        }
        dirty = 0;
    }

    public final void load(FileRecord _fileRecord, NtfsVolume context2) {

        ByteBuffer buffer;

        // The lock keeps two threads from both loading and overwriting nodes and entries.
        synchronized (this) {
            try {
                if (nodes == null) {

                    Attribute descriptor = _fileRecord.findAttributeByType(Attribute.typeAttributeList);
                    if (descriptor instanceof ResidentAttribute) {
                        buffer = ((ResidentAttribute) descriptor).getValueBuffer();
                    } else {
                        // A non-resident list is read whole through its runs. The channel is
                        // closed even when reading fails, and flip() exposes only the bytes read.
                        List extents = Collections.singletonList((FileNameAttribute2) descriptor);
                        FileChannel channel = ((NtfsVolume) context2).openRuns(extents);
                        try {
                            boolean direct = ((NtfsVolume) context2).device.storage.useDirectBuffers();
                            buffer = AbstractSectorFileSystem.allocateBuffer((int) channel.size(), direct);
                            channel.read(buffer);
                        } finally {
                            channel.close();
                        }
                        buffer.flip();
                    }

                    entries = new ArrayList(buffer.limit() / 32);
                    HashSet refs = new HashSet(4);

                    while (buffer.remaining() > 0) {
                        // Each entry needs its 26-byte fixed part and a length that fits in the
                        // remaining bytes; otherwise the list is rejected rather than read past
                        // its end.
                        if (buffer.remaining() < 26) {
                            throw new IOException("Truncated attribute list entry");
                        }
                        int entrySize = buffer.getShort(buffer.position() + 4);
                        if (entrySize < 26 || entrySize > buffer.remaining()) {
                            throw new IOException("Invalid attribute list entry size: " + entrySize);
                        }
                        AttributeEntry attributeEntry = new AttributeEntry(buffer);
                        entries.add(attributeEntry);
                        // The set holds one reference per record, even when a record holds several
                        // attributes.
                        refs.add(attributeEntry.buffer.getLong(16));
                        buffer.position(buffer.position() + attributeEntry.buffer.capacity());
                    }

                    // The base record is already at hand, so only the other records become nodes.
                    refs.remove(_fileRecord.fileReference);

                    ArrayList records = new ArrayList(refs.size());
                    for (Iterator iterator = refs.iterator(); iterator.hasNext();) {
                        Long ref = (Long) iterator.next();
                        FileRecord fileRecord = ((NtfsVolume) context2).readRecord(ref);
                        records.add(fileRecord);
                    }
                    nodes = records;
                }
            } catch (IOException e) {
                // Passes the IOException on unchecked, because load does not declare it.
                throw rethrow(e);
            }
        }
    }

    /**
     * Removes the attribute from the base record or else from the first node holding it, then
     * deletes the entry with the same type, id (offset 24) and record reference (offset 16). Each
     * node visited is marked with flag 2. If the attribute is in no record, the reference stays
     * -1. The method throws if no entry matches.
     */
    public final void removeAttribute(Attribute attribute, FileRecord source) {
        source.markDirty((byte) 2);

        long refNumber;

        if (source.attributes.remove(attribute)) {
            refNumber = source.fileReference;
        } else {
            refNumber = -1;
            Iterator iterator = nodes.iterator();

            while (iterator.hasNext()) {
                FileRecord node = (FileRecord) iterator.next();
                node.markDirty((byte) 2);
                if (node.attributes.remove(attribute)) {
                    refNumber = node.fileReference;
                    break;
                }
            }
        }

        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            AttributeEntry entry = (AttributeEntry) iterator.next();
            ByteBuffer buffer = entry.buffer;

            int type = buffer.getInt(0);
            if (type != attribute.type || buffer.getShort(24) != attribute.getAttributeId()
                    || buffer.getLong(16) != refNumber) {
                continue;
            }

            // Returning right after the removal means the iterator is never advanced over the
            // changed list.
            entries.remove(entry);
            dirty = 2;
            return;
        }

        throw new RuntimeException("Attribute not found: " + attribute);
    }

    /**
     * Returns the list attribute's flags after a write, or 0 when neither the list nor any node
     * changed.
     */
    public final byte writeAttributes(FileRecord fileRecord, NtfsVolume context2) throws IOException {

        if (nodes != null) {
            for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
                FileRecord node = (FileRecord) iterator.next();
                // A change in any extension record also forces the list to be rewritten.
                dirty |= node.computeDirtyFlags();
            }
        }

        if (dirty != 0) {
            Attribute attribute = fileRecord.findAttributeByType(Attribute.typeAttributeList);

            int attributeListSize = 0;
            for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
                AttributeEntry entry = (AttributeEntry) iterator.next();
                attributeListSize += entry.buffer.capacity();
            }

            if (fileRecord.remainingSpace(null, context2) < 0) {
                ArrayList attributes = fileRecord.attributes;
                int num;
                // Attributes below index num stay in the base record: the first one, or the first
                // two when a list attribute already exists.
                num = (attribute == null) ? 1 : 2;

                // move trailing attributes into extension records until the list fits
                int index;
                for (index = attributes.size() - 1; index >= num; --index) {

                    Attribute moved = (Attribute) attributes.get(index);
                    if (moved.type == Attribute.typeIndexRoot) {
                        continue;
                    }

                    removeAttribute(moved, fileRecord);

                    int size = moved.getBuffer().capacity();
                    FileRecord transferTarget = null;
                    Iterator iterator2 = nodes.iterator();
                    while (iterator2.hasNext()) {
                        FileRecord node = (FileRecord) iterator2.next();
                        // The first node with more free space than the attribute's buffer takes
                        // it. Otherwise a new record is made and tied to the base by writing
                        // fileId at offset 32.
                        if (node.remainingSpace(null, context2) > size) {
                            transferTarget = node;
                            break;
                        }
                    }

                    if (transferTarget == null) {
                        transferTarget = ((NtfsVolume) context2).newFileRecord();
                        transferTarget.buffer.putLong(32, fileId);
                        nodes.add(transferTarget);
                    }

                    // The moved attribute gets a fresh id from its new record, written at offset
                    // 14, plus flag 1. A new entry pointing at that record replaces the one
                    // removeAttribute dropped.
                    int allocatedId = (int) transferTarget.allocateId();
                    moved.buffer.putShort(14, (short) allocatedId);
                    moved.addFlags((byte) 1);
                    transferTarget.addAttribute(moved);
                    AttributeEntry entry = new AttributeEntry(moved, transferTarget);
                    entries.add(entry);

                    attributeListSize = 0;
                    for (Iterator iterator1 = entries.iterator(); iterator1.hasNext(); ) {
                        AttributeEntry entry1 = (AttributeEntry)iterator1.next();
                        attributeListSize = attributeListSize + entry1.buffer.capacity();
                    }

                    // Moving stops when there is enough room: 9 spare bytes for a non-resident
                    // list, or room for 24 header bytes plus the whole list otherwise. For
                    // example, with 120 bytes free and a 96-byte list, 120 - 24 - 96 = 0, so
                    // moving stops.
                    if (attribute instanceof FileNameAttribute2 &&
                            fileRecord.remainingSpace(null, context2) - 9 >= 0) {
                        break;
                    }
                    if (fileRecord.remainingSpace(attribute, context2) - 24 - attributeListSize >= 0) {
                        break;
                    }
                }

                // Appended entries are out of order, so the list is sorted again before writing.
                Collections.sort(entries);
                if (attribute == null) {
                    // A new list attribute is resident when it fits with its 24 header bytes;
                    // otherwise FileNameAttribute2.create makes a non-resident one.
                    if (fileRecord.remainingSpace(attribute, context2) - 24 - attributeListSize >= 0) {
                        attribute = ResidentAttribute.createAttribute(Attribute.typeAttributeList, null,
                                fileRecord.allocateId(), attributeListSize);
                    } else {
                        attribute = FileNameAttribute2.create(Attribute.typeAttributeList, null,
                                fileRecord.allocateId(), 0, Collections.singletonList(ByteBuffer.allocate(1)),
                                1, 1);
                    }

                    fileRecord.attributes.add(attribute);
                    Collections.sort(fileRecord.attributes, Attribute.ordering);
                    fileRecord.markDirty((byte) 2);
                } else if (attribute instanceof ResidentAttribute && fileRecord.remainingSpace(attribute, context2) - 24 - attributeListSize < 0) {

                    fileRecord.markDirty((byte) 2);
                    fileRecord.attributes.remove(attribute);
                    attribute = FileNameAttribute2.create(Attribute.typeAttributeList, null,
                            attribute.getAttributeId(), 0, Collections.singletonList(ByteBuffer.allocate(1)),
                            1, 1);
                    fileRecord.attributes.add(attribute);
                    Collections.sort(fileRecord.attributes, Attribute.ordering);
                    fileRecord.markDirty((byte) 2);
                }
            }

            Iterator iterator = nodes.iterator();
            while (iterator.hasNext()) {
                FileRecord node = (FileRecord) iterator.next();
                // An extension record left with no attributes is dropped from nodes and released.
                // Its attribute found with typeObjectId is detached if resident, writeTree gathers
                // references, and under record 0's lock one bitmap bit per reference is cleared
                // before the runs are written to record 0.
                if (node.attributes.isEmpty()) {
                    iterator.remove();
                    Attribute attribute1 = node.findAttributeById(Attribute.typeObjectId, context2);
                    if (attribute1 instanceof ResidentAttribute) {
                        ((NtfsVolume) context2).detach((ResidentAttribute) attribute1);
                    }

                    ArrayList mftReferences = new ArrayList();
                    node.writeTree(mftReferences, (NtfsVolume) context2);
                    FileRecord record = ((NtfsVolume) context2).readRecord(0);

                    ArrayList newExtents = new ArrayList(mftReferences.size());
                    synchronized (record) {
                        Iterator iterator2 = mftReferences.iterator();
                        while (iterator2.hasNext()) {
                            Long reference = (Long) iterator2.next();
                            // Masking keeps the low 48 bits, so 0x0001000000000025 becomes 0x25
                            // (37).
                            int cluster = (int) (reference & 0xFFFFFFFFFFFFL);
                            ((NtfsVolume) context2).bitmap.setRange(cluster, cluster + 1, false);
                            newExtents.add(new RunExtent(cluster, 1));
                        }
                        ((NtfsVolume) context2).writeRuns(newExtents, false, record);
                    }
                } else {
                    node.flush(context2);
                }
            }

            if (attribute instanceof ResidentAttribute) {
                ResidentAttribute resident = (ResidentAttribute)attribute;
                // A resident list of unchanged length only needs flag 1; otherwise ensureCapacity
                // resizes it before the entries are copied into its value.
                if (attributeListSize == resident.getValueLength()) {
                    attribute.addFlags((byte) 1);
                } else {
                    attribute.ensureCapacity(attributeListSize);
                }
                writeEntries(resident.getValueBuffer());
            } else {
                // A non-resident list is written as one buffer of attributeListSize bytes through
                // the attribute's stream, which is closed even on failure.
                ChannelOutput output = new ChannelOutput(context2.openAttributeStream(fileRecord, Attribute.typeAttributeList, false), 2);
                try {
                    ByteBuffer buffer = AbstractSectorFileSystem.allocateBuffer(attributeListSize,
                            ((NtfsVolume) context2).device.storage.useDirectBuffers());
                    writeEntries(buffer);
                    buffer.flip();
                    output.write(buffer);
                } finally {
                    output.close();
                }
            }

            dirty = 0;
            return attribute.getFlags();

        } else {
            return 0;
        }
    }

    @Override
    public final void addFlags(byte b) {
        dirty |= b;
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        // Only prints a notice when a list with unwritten changes is collected; it writes nothing.
        if (dirty != 0) {
            System.out.println("AttributeList finalized without write: "
                    + Long.toHexString(fileId) + " " + entries + " " + dirty);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable leaves here unchanged. The RuntimeException
        // return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
