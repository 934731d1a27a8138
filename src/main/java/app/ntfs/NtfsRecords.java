/*
 * Builds and parses raw little-endian records: index entries created or sliced from a buffer, and
 * a header holding owner and group identifiers plus optional access lists. The type field chooses
 * which entry class createEntry and wrapRecord produce: 0 for IndexEntry, 1 for SecondaryEntry,
 * any other value for Record. The static helpers check lengths against the buffer limit and throw
 * CorruptDataException on overrun.
 */
package app.ntfs;

import app.errors.CorruptDataException;
import app.io.AbstractSectorFileSystem;
import app.thumbnail.ImageSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NtfsRecords {
    public final int type;

    public NtfsRecords(int i) {
        this.type = i;
    }

    public static final byte[] indexRootTemplate = {1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};

    public static final byte[] indexAllocTemplate = {1, 2, 0, 0, 0, 0, 0, 5, 32, 0, 0, 0, 32, 2, 0, 0};

    public static final byte[][] templates = {indexRootTemplate, indexAllocTemplate};

    public static byte[] readBytes(int pos, ByteBuffer mbb) {
        if (pos < 0 || (long) pos + 8 > mbb.limit()) throw new CorruptDataException("Corrupt Security Descriptor");
        // The byte at pos+1 counts 4-byte fields after an 8-byte head, so a count of 2 copies 16
        // bytes; the second check keeps that within the limit.
        int length = mbb.get(pos + 1) & 255;
        if ((long) pos + 8 + (length * 4L) > mbb.limit()) throw new CorruptDataException("Corrupt Security Descriptor");
        byte[] array = new byte[8 + (length * 4)];
        // Reading moves the buffer's position to pos plus the copied length, which callers that
        // use relative reads must allow for.
        mbb.position(pos);
        mbb.get(array);
        return array;
    }

    public static ByteBuffer createRecord(long recWord) {
        // Long.MIN_VALUE gets a 16-byte buffer and every other value a 24-byte one before the
        // header is written.
        int size = recWord == Long.MIN_VALUE ? 16 : 24;
        ByteBuffer buffer = AbstractSectorFileSystem.allocateBuffer(size, true);
        AbstractRecord.writeHeader(buffer, recWord);
        return buffer;
    }

    public static ByteBuffer sliceRecord(ByteBuffer mbb) {
        int limit = mbb.limit();
        int position = mbb.position();
        // The unsigned 16-bit length at offset 8 marks the next entry; e.g. position 0 and length
        // 80 slices bytes 0..79 and leaves the position at 80.
        int nextEntry = position + (mbb.getShort(position + 8) & 65535);
        if (nextEntry > limit) throw new CorruptDataException("Corrupt Index");
        // The limit is narrowed only for the slice and restored afterwards, and the slice is set
        // to little-endian because a new slice starts big-endian.
        mbb.limit(nextEntry);
        ByteBuffer sliced = mbb.slice();
        sliced.order(ByteOrder.LITTLE_ENDIAN);
        mbb.position(nextEntry);
        mbb.limit(limit);
        return sliced;
    }

    public static OwnerInfo parseHeader(ByteBuffer mbb) {
        int base = mbb.position();
        int revision = mbb.get(base);
        // Only revision 1 is parsed; any other value returns null.
        if (revision != 1) return null;

        OwnerInfo info = new OwnerInfo();
        int flags = mbb.getShort(base + 2);
        info.flags = (short) flags;

        // Offsets are relative to the header start, so each is added to base before reading.
        int absoluteOffset = mbb.getInt(base + 4) + base;
        info.user = readBytes(absoluteOffset, mbb);

        int absoluteOffset2 = mbb.getInt(base + 8) + base;
        info.group = readBytes(absoluteOffset2, mbb);

        int aclOffset = mbb.getInt(base + 12);
        // An access list is read only when flag 0x10 is set and its offset is positive; the
        // default list likewise needs flag 0x4.
        if ((flags & 16) == 16 && aclOffset > 0) {
            info.accessAcl = new ImageSource(aclOffset + base, mbb);
        }

        int defaultAclOffset = mbb.getInt(base + 16);
        if ((flags & 4) == 4 && defaultAclOffset > 0) {
            info.defaultAcl = new ImageSource(base + defaultAclOffset, mbb);
        }

        return info;
    }

    public static String toSid(ByteBuffer mbb) {
        StringBuilder builder = new StringBuilder("S-");
        builder.append((int) mbb.get(0));
        builder.append('-');
        byte i = mbb.get(1);
        // The count byte is signed; a negative count is treated as zero for the bounds check and
        // runs no loop iterations.
        if (8L + (Math.max(i, 0) * 4L) > mbb.limit()) throw new CorruptDataException("Corrupt SID");
        // The value at offsets 2..7 is big-endian, so the order is switched for two reads and then
        // set to little-endian, whatever it was before.
        mbb.order(java.nio.ByteOrder.BIG_ENDIAN);
        int hi = mbb.getInt(2);
        short lo = mbb.getShort(6);
        mbb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        builder.append((long) (hi << 16 | lo));
        for (int value = (byte) 0; value < i; value++, value = (byte) value) {
            builder.append('-');
            // Each trailing field is an unsigned 32-bit value, masked into a long so values of
            // 2^31 and above print as positive.
            builder.append(mbb.getInt(8 + (value * 4)) & 4294967295L);
        }
        return builder.toString();
    }

    public static OwnerInfo sharedHeader;

    public final AbstractRecord createEntry(long i) {
        switch (type) {
            case 0:
                return new IndexEntry(createRecord(i));
            case 1:
                return new SecondaryEntry(createRecord(i));
            default:
                return new Record(createRecord(i));
        }
    }

    public final AbstractRecord wrapRecord(ByteBuffer aByteBuffer) {
        switch (type) {
            case 0:
                return new IndexEntry(sliceRecord(aByteBuffer));
            case 1:
                return new SecondaryEntry(sliceRecord(aByteBuffer));
            default:
                return new Record(sliceRecord(aByteBuffer));
        }
    }

}
