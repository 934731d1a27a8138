/*
 * Parses one attribute header from a buffer into a resident, index-root or non-resident subclass,
 * and gives every attribute a shared base: a lazily cached name, an id at offset 14, change flags
 * that callers merge in, and ensureCapacity, which regrows the buffer using the subclass's header
 * size and payload setter. A type of -1 ends an attribute sequence and maps to the one shared
 * NullAttribute.
 */
package app.ntfs;

import app.bits.AttributeException;
import app.browser.ItemComparator;
import app.io.AbstractSectorFileSystem;

import com.google.android.gms.internal.measurement.I1_2;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class Attribute implements Dirtyable {

    public final int type;

    public ByteBuffer buffer;

    public String name;
    public byte flags;

    /**
     * Eight bytes whose first int is -1, the end marker for which parse returns nullAttribute.
     */
    public static final ByteBuffer sentinelBuffer;
    public static final NullAttribute nullAttribute;

    static {
        sentinelBuffer = AbstractSectorFileSystem.allocateBuffer(8, false);
        sentinelBuffer.putInt(-1);
        nullAttribute = new NullAttribute(-1, sentinelBuffer);
    }

    public static final ItemComparator ordering = new ItemComparator(2);

    public static int typeStandardInformation = 0x10;
    public static int typeAttributeList = 0x20;
    public static int typeFileName = 0x30;
    public static int typeObjectId = 0x40;
    public static int typeSecurityDescriptor = 0x50;
    public static int typeVolumeName = 0x60;
    public static int typeData = 0x80;
    public static int typeIndexRoot = 0x90;
    public static int typeIndexAllocation = 0xA0;
    public static int typeBitmap = 0xB0;
    /**
     * Filled with 0x10, 0x20 and so on up to 0x100 in ascending order, which Arrays.binarySearch
     * in parse relies on.
     */
    public static int[] attributeTypes = new int[16];

    static {
        for (int i = 0; i < attributeTypes.length; ++i) {
            attributeTypes[i] = (i + 1) * 16;
        }
    }

    public Attribute(int type, ByteBuffer buffer) {
        this.buffer = buffer;
        this.type = type;
    }

    /**
     * Reads without moving the buffer's position: the type at position and the size at position +
     * 4. A size below 16 or beyond the remaining bytes is rejected; for example, size 8 throws
     * "Invalid attribute size: 8".
     */
    public static Attribute parse(ByteBuffer buffer) throws AttributeException {
        int position = buffer.position();
        int type = buffer.getInt(position);
        if (type == -1) {
            return nullAttribute;
        }
        if (Arrays.binarySearch(attributeTypes, type) < 0) {
            throw new AttributeException("Undefined type: 0x" + Integer.toHexString(type));
        }
        position += 4;
        if (buffer.limit() - position < 4) {
            throw new AttributeException("Truncated attribute header");
        }
        int size = buffer.getInt(position);
        if (size < 16 || size > buffer.remaining()) {
            throw new AttributeException("Invalid attribute size: " + size);
        }
        ByteBuffer dup = I1_2.D(size, buffer);
        // byte 8 is the non-resident flag
        if (dup.get(8) == 0) {
            // Resident index roots get their own subclass; every non-resident attribute, whatever
            // its type, becomes a FileNameAttribute2.
            if (type == typeIndexRoot) {
                return new IndexRoot(type, dup);
            }
            return new ResidentAttribute(type, dup);
        }
        return new FileNameAttribute2(type, dup);
    }

    @Override
    public void addFlags(byte flags) {
        this.flags |= flags;
    }

    public abstract short getHeaderSize();

    public abstract void setPayloadSize(int size);

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public final short getAttributeId() {
        return buffer.getShort(14);
    }

    /**
     * Cached after the first call, with the empty literal meaning no name. Literals and interned
     * strings are the same instance, so the reference test maps both an absent and an empty name
     * to null.
     */
    public final String getName() {
        if (name == null) {
            byte nameLength = buffer.get(9);
            short nameOffset = buffer.getShort(10);
            name = NtfsVolume.readName(buffer, nameOffset, nameLength);
            if (name == null) {
                name = "";
            } else {
                name = name.intern();
            }
        }
        return name != "" ? name : null;
    }

    public byte getFlags() {
        return flags;
    }

    /**
     * Grows to NtfsVolume.alignEight(header + length) when it does not fit, copies the old bytes, writes
     * the new capacity into the size at byte 4 and sets flag 2. Callers must use the returned
     * buffer, not one fetched earlier.
     */
    public final synchronized ByteBuffer ensureCapacity(int length) {
        int spaceRequired = this.getHeaderSize() + length;
        if (spaceRequired > buffer.capacity()) {
            ByteBuffer newBuffer = AbstractSectorFileSystem.allocateBuffer(NtfsVolume.alignEight(spaceRequired), false);
            buffer.clear();
            newBuffer.put(this.buffer);
            newBuffer.putInt(4, newBuffer.capacity());
            buffer = newBuffer;
            this.addFlags((byte) 2);
        }
        // Runs whether or not the buffer grew, so a smaller length still updates the payload size.
        this.setPayloadSize(length);
        return buffer;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("0x").append(Integer.toString(type, 16));
        // A star marks positive change flags; for example, type 0x80 with flags 2 prints 0x80*.
        builder.append(flags > 0 ? "*" : "");
        return builder.toString();
    }
}
