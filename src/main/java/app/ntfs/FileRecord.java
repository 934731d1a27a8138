/*
 * Holds one file record's bytes and the attributes parsed from them, collects dirty bits, and
 * writes the record back to the volume. open picks the record class and can parse attributes at
 * once. Lookups scan the type-sorted local list and then, after loading, the records of the
 * AttributeList extension. flush either writes the buffer as it is or rebuilds it from the
 * attribute buffers, then reparses it. writeTree releases attribute runs and writes this record
 * and its extension records.
 */
package app.ntfs;

import app.bits.AttributeException;
import app.bits.CacheOwner;
import app.io.AbstractSectorFileSystem;
import app.io.ChannelOutput;
import app.storage.FileUtils;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class FileRecord implements Dirtyable, CacheOwner {
    /**
     * Kept sorted by Attribute.ordering through addAttribute; the by-type lookups depend on this
     * order to stop early.
     */
    public final ArrayList attributes = new ArrayList(8);
    /**
     * Set when an attribute-list attribute is parsed or when a flush finds the attributes no
     * longer fit. Its nodes are the further records that are searched and written.
     */
    public AttributeList extension;
    /**
     * Attributes whose runs are released after the next rebuilding flush, which then sets this to
     * null.
     */
    public ArrayList overflow;
    public final long fileReference;
    /**
     * A value of exactly 1 makes flush write the buffer as it is, and 2 or more makes it rebuild
     * the buffer; addAttribute sets bit 2.
     */
    public byte dirtyFlags;
    /**
     * Raw record bytes. Offset 20 holds where attributes start, offset 24 the used length after a
     * rebuild, and offset 40 the next attribute id.
     */
    public ByteBuffer buffer;

    public FileRecord(ByteBuffer buffer, long j) {
        this.buffer = buffer;
        // sequence number goes into the top 16 bits of the reference
        long unsigned = (buffer.getShort(16) & 4294967295L) << 48;
        Charset charset = NtfsVolume.charset;
        // E.g. record number 5 with 3 at offset 16 gives 0x0003000000000005; bits of j above the
        // low 48 are dropped.
        this.fileReference = j & 0xffffffffffffL | unsigned;
    }

    /**
     * Gathers the runs of every FileNameAttribute2 in the list, passes them to applyRuns with
     * false, begins a volume update and releases those clusters. A list with no such attribute, or
     * with no runs, does nothing.
     */
    public static void writeAttributes(ArrayList<Attribute> arrayList, NtfsVolume volume) throws IOException {
        ArrayList arrayList2 = new ArrayList();
        Iterator<Attribute> it = arrayList.iterator();
        while (it.hasNext()) {
            Attribute next = it.next();
            if (next instanceof FileNameAttribute2) {
                Collections.addAll(arrayList2, ((FileNameAttribute2) next).parseRuns().getRuns());
            }
        }
        if (!arrayList2.isEmpty()) {
            volume.applyRuns(arrayList2, false);
            volume.beginUpdate();
            volume.clusterAllocator.release(arrayList2);
        }
    }

    /**
     * Builds an empty record of i bytes. It writes the tag, 48 at offset 4, count s at offset 6,
     * zero at 16, and at 20 the alignEight result that loadAttributes later uses as its start. It
     * also writes 64 at 24, the size i at 28 and -1 at 56.
     */
    public static ByteBuffer createBuffer(int i, boolean direct) {
        ByteBuffer allocateBuffer = AbstractSectorFileSystem.allocateBuffer(i, direct);
        allocateBuffer.putInt(NtfsVolume.RECORD_TAG);
        allocateBuffer.putShort((short) 48);
        Charset charset = NtfsVolume.charset;
        // One more than the number of 512-byte units, e.g. i = 1024 gives s = 3, so 50 is passed
        // to alignEight.
        short s = (short) ((i / 512) + 1);
        allocateBuffer.putShort(s);
        allocateBuffer.putShort(16, (short) 0);
        allocateBuffer.putShort(20, (short) NtfsVolume.alignEight((s * 2) + 44));
        allocateBuffer.putInt(24, 64);
        allocateBuffer.putInt(28, i);
        allocateBuffer.putInt(56, -1);
        return allocateBuffer;
    }

    /**
     * Bit 2 of the byte at offset 22 selects NtfsIndex. With z false the attribute list stays
     * empty until loadAttributes runs.
     */
    public static FileRecord open(long j, ByteBuffer byteBuffer, boolean z) {
        FileRecord fileRecord;
        if ((byteBuffer.get(22) & 2) == 2) {
            fileRecord = new NtfsIndex(byteBuffer, j);
        } else {
            fileRecord = new FileRecord(byteBuffer, j);
        }
        if (z) {
            fileRecord.loadAttributes();
        }
        return fileRecord;
    }

    /**
     * Builds a resident file-name attribute sized for the name at two bytes per char plus 66, then
     * adds it to this record. It stores reference j, four copies of the same time, zero at +40 and
     * i at +56. E.g. a date of 0 is stored as 116444736000000000.
     */
    public final FileNameAttribute createAttribute(long j, String str, int i, long date) {
        ResidentAttribute createAttribute = ResidentAttribute.createAttribute(Attribute.typeFileName, null, allocateId(), (str.length() * 2) + 66);
        FileNameAttribute fileNameAttribute = new FileNameAttribute((DirtyNode) createAttribute);
        ((ByteBuffer) fileNameAttribute.connection).putLong(fileNameAttribute.depth, j);
        // milliseconds since 1970 to 100 ns units since 1601
        long j8 = (date + 11644473600000L) * 10000;
        ((ByteBuffer) fileNameAttribute.connection).putLong(fileNameAttribute.depth + 8, j8);
        ((ByteBuffer) fileNameAttribute.connection).putLong(fileNameAttribute.depth + 16, j8);
        ((ByteBuffer) fileNameAttribute.connection).putLong(fileNameAttribute.depth + 24, j8);
        ((ByteBuffer) fileNameAttribute.connection).putLong(fileNameAttribute.depth + 32, j8);
        ((ByteBuffer) fileNameAttribute.connection).putLong(fileNameAttribute.depth + 40, 0L);
        ((ByteBuffer) fileNameAttribute.connection).putInt(fileNameAttribute.depth + 56, i);
        // The name is written only when it differs from the one the attribute reports: a length
        // byte, a zero byte and the UTF-16LE bytes at offset 64. Flag 1 then marks the attribute
        // changed.
        if (!str.equals(fileNameAttribute.getName())) {
            fileNameAttribute.connection = createAttribute.ensureCapacity((str.length() * 2) + 66);
            byte[] bytes = str.getBytes(FileUtils.UTF16_LE);
            ((ByteBuffer) ((Buffer) fileNameAttribute.connection).position(fileNameAttribute.depth + 64)).put((byte) str.length()).put((byte) 0).put(bytes);
            createAttribute.addFlags((byte) 1);
        }
        addAttribute(createAttribute);
        return fileNameAttribute;
    }

    /**
     * Returns the id stored at offset 40 and replaces it with the next value above it that no
     * attribute of this record uses. E.g. a stored 5, with some attribute using 6, stores 7 and
     * returns 5.
     */
    public final synchronized short allocateId() {
        short s = this.buffer.getShort(40);
        int i = (s & 65535) + 1;
        if (i == -1) {
            i = 1;
        }
        // take the first id that no attribute of this record uses
        while (true) {
            short short2 = (short) i;
            boolean inUse = false;
            for (Object obj : this.attributes) {
                if (((Attribute) obj).getAttributeId() == short2) {
                    inUse = true;
                    break;
                }
            }
            if (!inUse) {
                this.buffer.putShort(40, short2);
                return s;
            }
            i++;
        }
    }

    /**
     * Returns the first local attribute of type i, giving up as soon as a larger type appears in
     * the sorted list.
     */
    public final synchronized Attribute findAttributeByType(int i) {
        for (Object obj : this.attributes) {
            Attribute attribute = (Attribute) obj;
            int i2 = attribute.type;
            if (i2 == i) {
                return attribute;
            }
            if (i2 > i) {
                return null;
            }
        }
        return null;
    }

    @Override
    public final void addFlags(byte b) {
        this.dirtyFlags = (byte) (this.dirtyFlags | b);
    }

    /**
     * A record collected while dirty bits are still set prints its reference, attributes and
     * flags, so unwritten changes show up in output.
     */
    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        if (this.dirtyFlags != 0) {
            StringBuilder sb = new StringBuilder("FileRecord finalized without write: ");
            sb.append(Long.toHexString(this.fileReference));
            sb.append(" ");
            sb.append(this.attributes);
            sb.append(" ");
            sb.append((int) this.dirtyFlags);
            System.out.println(sb.toString());
        }
    }

    /**
     * Despite its name this searches by type: locally first, then, after loading the extension,
     * each extension record in turn. It returns null if none has the type.
     */
    public final synchronized Attribute findAttributeById(int i, NtfsVolume context2) {
        Attribute findAttributeByType = findAttributeByType(i);
        if (findAttributeByType != null) {
            return findAttributeByType;
        }
        AttributeList attributeList = this.extension;
        if (attributeList == null) {
            return findAttributeByType;
        }
        attributeList.load(this, context2);
        Attribute attribute = null;
        Iterator it = attributeList.nodes.iterator();
        while (it.hasNext()) {
            FileRecord fileRecord = (FileRecord) it.next();
            attribute = fileRecord.findAttributeByType(i);
            if (attribute != null) {
                return attribute;
            }
        }
        return attribute;
    }

    @Override
    public final Object getKey() {
        return this;
    }

    /**
     * Uses the low 32 bits of the reference, so records that differ only in the upper 32 bits
     * share a hash.
     */
    @Override
    public final int hashCode() {
        return (int) this.fileReference;
    }

    /**
     * Names are compared with ==, so a match needs the very same String reference, or both null.
     * The scan stops at the first larger type.
     */
    public final synchronized Attribute findLocalAttribute(int i, String str) {
        for (Object obj : this.attributes) {
            Attribute attribute = (Attribute) obj;
            if (attribute.type == i && attribute.getName() == str) {
                return attribute;
            }
            if (attribute.type > i) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same two-stage lookup as findAttributeById, but matching both type and name.
     */
    public final synchronized Attribute findAttributeByName(int i, String str, NtfsVolume context2) {
        Attribute findLocalAttribute = findLocalAttribute(i, str);
        if (findLocalAttribute != null) {
            return findLocalAttribute;
        }
        AttributeList attributeList = this.extension;
        if (attributeList == null) {
            return findLocalAttribute;
        }
        attributeList.load(this, context2);
        Attribute attribute = null;
        Iterator it = attributeList.nodes.iterator();
        while (it.hasNext()) {
            FileRecord fileRecord = (FileRecord) it.next();
            attribute = fileRecord.findLocalAttribute(i, str);
            if (attribute != null) {
                return attribute;
            }
        }
        return attribute;
    }

    public final synchronized ArrayList findAllAttributes(int i, String str, NtfsVolume context2) {
        ArrayList arrayList = new ArrayList(2);
        collectAttributes(i, str, arrayList, context2);
        return arrayList;
    }

    /**
     * Unlike the single lookups, this keeps every match and recurses into each extension record.
     * Results run from this record down through its extension records in list order.
     */
    public final void collectAttributes(int i, String str, ArrayList<Attribute> arrayList, NtfsVolume context2) {
        for (Object obj : this.attributes) {
            Attribute attribute = (Attribute) obj;
            if (attribute.type == i && attribute.getName() == str) {
                arrayList.add(attribute);
            } else if (attribute.type > i) {
                break;
            }
        }
        AttributeList attributeList = this.extension;
        if (attributeList != null) {
            attributeList.load(this, context2);
            Iterator it = attributeList.nodes.iterator();
            while (it.hasNext()) {
                ((FileRecord) it.next()).collectAttributes(i, str, arrayList, context2);
            }
        }
    }

    /**
     * Starts from volume.recordSpace and subtracts the buffer capacity of every attribute except
     * the one passed in; null subtracts all of them. A negative result means the attributes do not
     * fit.
     */
    public final synchronized int remainingSpace(Attribute attribute, NtfsVolume volume) {
        int i;
        i = volume.recordSpace;
        for (Object obj : this.attributes) {
            Attribute attribute2 = (Attribute) obj;
            if (attribute2 != attribute) {
                i -= attribute2.getBuffer().capacity();
            }
        }
        return i;
    }

    /**
     * All unnamed file-name attributes, including those held in extension records.
     */
    public final synchronized ArrayList listAttributes(NtfsVolume volume) {
        return findAllAttributes(Attribute.typeFileName, null, volume);
    }

    /**
     * Assumes the standard-information attribute exists and is resident, since the result is cast
     * and used directly.
     */
    public final synchronized FileNameAttribute openAttributeData(NtfsVolume volume) {
        ResidentAttribute residentAttribute;
        residentAttribute = (ResidentAttribute) findAttributeById(Attribute.typeStandardInformation, volume);
        residentAttribute.getValueLength();
        return new FileNameAttribute((DirtyNode) residentAttribute);
    }

    /**
     * ORs every attribute's flags into the record's own, so a change in any attribute makes the
     * record dirty. The bits stay set until a write clears them.
     */
    public final byte computeDirtyFlags() {
        Iterator it = this.attributes.iterator();
        while (it.hasNext()) {
            Attribute attribute = (Attribute) it.next();
            byte flags = this.dirtyFlags;
            this.dirtyFlags = (byte) (attribute.getFlags() | flags);
        }
        return this.dirtyFlags;
    }

    /**
     * Re-sorting after each add keeps the order the early-exit lookups need. The new attribute is
     * also entered into the extension's sorted entry list, unless it is the attribute-list
     * attribute itself.
     */
    public final synchronized void addAttribute(Attribute attribute) {
        this.attributes.add(attribute);
        Collections.sort(this.attributes, Attribute.ordering);
        markDirty((byte) 2);
        AttributeList attributeList = this.extension;
        if (attributeList != null && attribute.type != Attribute.typeAttributeList) {
            AttributeEntry entry = new AttributeEntry(attribute, this);
            attributeList.entries.add(entry);
            attributeList.dirty = 2;
            Collections.sort(attributeList.entries);
        }
    }

    /**
     * Parses attributes from the offset stored at 20, stepping forward by each attribute's buffer
     * capacity until the null-attribute sentinel. It appends without clearing, so flush and
     * writeTree clear the list first. Any parse error is rethrown as an AttributeException that
     * suggests chkdsk.
     */
    public final void loadAttributes() {
        int s = buffer.getShort(20);
        try {
            ByteBuffer position = (ByteBuffer) buffer.position(s);
            this.extension = null;
            Attribute parse = Attribute.parse(buffer);
            while (parse != Attribute.nullAttribute) {
                this.attributes.add(parse);
                if (parse.type == Attribute.typeAttributeList) {
                    this.extension = new AttributeList(this.fileReference);
                }
                s += parse.getBuffer().capacity();
                position = (ByteBuffer) buffer.position(s);
                parse = Attribute.parse(this.buffer);
            }
        } catch (IllegalArgumentException | AttributeException e) {
            throw sneakyThrow(new AttributeException("Possible corruption.  Run chkdsk", e));
        }
    }

    @Override
    public final String toString() {
        return this.attributes.toString();
    }

    /**
     * The AttributeException escapes undeclared, and any Throwable from the lookup is rethrown
     * unchanged.
     */
    public final synchronized Attribute getRequiredAttribute(int i, String str, NtfsVolume volume) {
        Attribute findAttributeByName;
        try {
            findAttributeByName = findAttributeByName(i, str, volume);
            if (findAttributeByName == null) {
                throw new AttributeException("Required Attribute Not Found: 0x" + Integer.toHexString(i) + " Name: " + str);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
        return findAttributeByName;
    }

    /**
     * Fixups are applied for the write and removed afterwards, so the in-memory buffer stays
     * readable. The record goes to recordSize times its 48-bit number, e.g. record 3 with
     * 1024-byte records lands at byte 3072, while holding volume.writeLock.
     */
    public final void writeBuffer(ByteBuffer byteBuffer, NtfsVolume volume) throws IOException {
        NtfsVolume.insertFixups(byteBuffer);
        // clear resets position and limit so the whole buffer is written, not just what remains
        // after earlier reads.
        byteBuffer.clear();
        long j = this.fileReference & 0xffffffffffffL;
        synchronized (volume.writeLock) {
            volume.channel.write(byteBuffer, volume.recordSize * j);
        }
        // records below the mirror count are also written through record 1
        if (j < volume.mirrorRecordCount) {
            // After the channel write the position sits at the end; flip makes the whole record
            // readable again for the mirror copy.
            byteBuffer.flip();
            ChannelOutput channelOutput = new ChannelOutput(volume.openAttributeStream(volume.readRecord(1L), Attribute.typeData, false), 2);
            channelOutput.write(byteBuffer, j * volume.recordSize);
            channelOutput.close();
        }
        NtfsVolume.removeFixups(byteBuffer);
    }

    /**
     * Returns true after writing and false when no dirty bits are set. A flag value of exactly 1
     * writes the current buffer, while 2 or more rebuilds it from the attribute buffers. Either
     * way the attributes are reparsed so they refer to the written bytes, and the flags reset to
     * 0.
     */
    public synchronized boolean flush(NtfsVolume volume) throws IOException {
        byte computeDirtyFlags = computeDirtyFlags();
        // A layout change that overflows the record space creates an attribute list. Its
        // writeAttributes result can add further dirty bits.
        if (this.extension == null && computeDirtyFlags >= 2 && remainingSpace(null, volume) < 0) {
            this.extension = new AttributeList(this);
        }
        AttributeList attributeList2 = this.extension;
        if (attributeList2 != null) {
            this.dirtyFlags = (byte) (this.dirtyFlags | attributeList2.writeAttributes(this, volume));
        }
        byte b = this.dirtyFlags;
        if (b == 1) {
            // The time at +16 of the standard-information attribute is refreshed only when the
            // long at offset 32 is zero.
            if (this.buffer.getLong(32) == 0) {
                FileNameAttribute openAttributeData = openAttributeData(volume);
                long currentTimeMillis = System.currentTimeMillis();
                Charset charset = NtfsVolume.charset;
                openAttributeData.addFlags((byte) 1);
                ((ByteBuffer) openAttributeData.connection).putLong(openAttributeData.depth + 16, (currentTimeMillis + 11644473600000L) * 10000);
            }
            writeBuffer(this.buffer, volume);
            this.attributes.clear();
            loadAttributes();
            this.dirtyFlags = (byte) 0;
            return true;
        } else if (b >= (byte) 2) {
            if (this.buffer.getLong(32) == 0) {
                FileNameAttribute openAttributeData2 = openAttributeData(volume);
                long currentTimeMillis2 = System.currentTimeMillis();
                Charset charset2 = NtfsVolume.charset;
                openAttributeData2.addFlags((byte) 1);
                ((ByteBuffer) openAttributeData2.connection).putLong(openAttributeData2.depth + 16, (currentTimeMillis2 + 11644473600000L) * 10000);
            }
            ByteBuffer allocateBuffer = AbstractSectorFileSystem.allocateBuffer(volume.recordSize, volume.device.storage.useDirectBuffers());
            this.buffer.clear();
            ByteBuffer byteBuffer = this.buffer;
            // Copies the header, up to the attribute start offset, into the new buffer, followed
            // by each attribute's full buffer in list order.
            byteBuffer.limit(byteBuffer.getShort(20));
            allocateBuffer.put(this.buffer);
            Iterator it = this.attributes.iterator();
            while (it.hasNext()) {
                ByteBuffer buffer2 = ((Attribute) it.next()).getBuffer();
                buffer2.clear();
                allocateBuffer.put(buffer2);
            }
            // The null attribute's bytes end the list so loadAttributes stops there; offset 24
            // then receives the used length.
            allocateBuffer.put(Attribute.nullAttribute.buffer.array());
            allocateBuffer.putInt(24, allocateBuffer.position());
            writeBuffer(allocateBuffer, volume);
            ArrayList arrayList = this.overflow;
            if (arrayList != null) {
                // Runs of overflow attributes are released only after the rebuilt record is on
                // disk.
                writeAttributes(arrayList, volume);
            }
            // The new buffer must replace the old one before reparsing, because the reparsed
            // attributes have to refer to it.
            this.buffer = allocateBuffer;
            this.attributes.clear();
            loadAttributes();
            this.overflow = null;
            this.dirtyFlags = (byte) 0;
            return true;
        }
        return false;
    }

    /**
     * Loads the extension first so its records are known, clears bit 0 of the flags at offset 22,
     * and releases the runs of all attributes plus any overflow. It then writes the record and
     * adds its reference to arrayList. Every extension record is handled the same way, so
     * arrayList collects the whole tree.
     */
    public final synchronized void writeTree(ArrayList<Long> arrayList, NtfsVolume volume) throws IOException {
        if (this.extension != null) {
            this.extension.load(this, volume);
        }
        this.buffer.putShort(22, (short) (this.buffer.getShort(22) & -2));
        if (this.overflow == null) {
            writeAttributes(this.attributes, volume);
        } else {
            this.overflow.addAll(this.attributes);
            writeAttributes(this.overflow, volume);
        }
        this.attributes.clear();
        writeBuffer(this.buffer, volume);
        this.dirtyFlags = (byte) 0;
        arrayList.add(Long.valueOf(this.fileReference));
        AttributeList attributeList = this.extension;
        if (attributeList != null) {
            Iterator it = attributeList.nodes.iterator();
            while (it.hasNext()) {
                ((FileRecord) it.next()).writeTree(arrayList, volume);
            }
            // The extension is dropped once all its records are written.
            this.extension = null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
