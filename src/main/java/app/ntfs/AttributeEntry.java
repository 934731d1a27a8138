/*
 * Builds and compares fixed-layout attribute list entries: type at 0, entry length at 4, name
 * length at 6, name offset at 7 (26 when built here), a 64-bit value at 8, the holding record's
 * reference at 16, the attribute id at 24 and the name as 2-byte chars from the name offset.
 * compareTo orders by type, then name, then the value at 8, which is the order AttributeList sorts
 * its entries in.
 */
package app.ntfs;

import app.io.AbstractSectorFileSystem;

import com.google.android.gms.internal.measurement.I1_2;

import java.nio.ByteBuffer;

public final class AttributeEntry implements Comparable {

    public final ByteBuffer buffer;

    public AttributeEntry(Attribute attribute, FileRecord fileRecord) {
        int nameLength = 0;
        String name = attribute.getName();
        if (name != null) {
            nameLength = name.length();
        }
        // The size is 26 header bytes plus two per name char, so a 4-char name needs 34 before
        // NtfsVolume.alignEight. The resulting capacity is then stored as the entry length.
        buffer = AbstractSectorFileSystem.allocateBuffer(NtfsVolume.alignEight(26 + nameLength * 2), false);
        buffer.putInt(attribute.type);
        buffer.putShort((short) buffer.capacity());
        buffer.put((byte) nameLength);
        buffer.put((byte) 26);
        // The value at 8 is the starting VCN for non-resident attributes and 0 for all others.
        buffer.putLong(attribute instanceof FileNameAttribute2
                ? ((FileNameAttribute2) attribute).startingVcn : 0);
        buffer.putLong(fileRecord.fileReference);
        buffer.putShort(attribute.getAttributeId());
        for (int i = 0; i < nameLength; ++i) {
            buffer.putChar(name.charAt(i));
        }
    }

    public AttributeEntry(ByteBuffer buffer) {
        int position = buffer.position();
        // The entry length at position + 4 sizes this entry; AttributeList.load moves the source
        // position past each entry by its capacity.
        int rest = buffer.getShort(position + 4);
        this.buffer = I1_2.D(rest, buffer);
    }

    @Override
    public int compareTo(Object other) {
        AttributeEntry rhs = (AttributeEntry) other;
        ByteBuffer left = buffer;
        ByteBuffer right = rhs.buffer;
        int leftType = left.getInt(0);
        int rightType = right.getInt(0);
        int diff = leftType < rightType ? -1 : leftType == rightType ? 0 : 1;
        if (diff != 0) {
            return diff;
        } else {
            String leftName;
            {
                byte nameLength = left.get(6);
                byte nameOffset = left.get(7);
                leftName = NtfsVolume.readName(left, nameOffset, nameLength);
            }
            String rightName;
            {
                byte nameLength = right.get(6);
                byte nameOffset = right.get(7);
                rightName = NtfsVolume.readName(right, nameOffset, nameLength);
            }
            // Reference equality catches two null names, and a null name sorts before any name;
            // two distinct non-null strings fall through to compareTo.
            if (leftName == rightName) {
                diff = 0;
            } else if (leftName == null) {
                diff = -1;
            } else if (rightName == null) {
                diff = 1;
            } else {
                diff = leftName.compareTo(rightName);
            }
            if (diff != 0) {
                return diff;
            }
        }
        long left64 = left.getLong(8);
        long right64 = right.getLong(8);
        if (left64 < right64) {
            return -1;
        } else {
            return left64 == right64 ? 0 : 1;
        }
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        ByteBuffer view = buffer;
        String name;
        builder.append("0x").append(Integer.toHexString(view.getInt(0)));
        byte nameLength = view.get(6);
        byte nameOffset = view.get(7);
        name = NtfsVolume.readName(view, nameOffset, nameLength);
        builder.append(" ").append(name);
        builder.append(" 0x").append(Long.toHexString(view.getLong(8)));
        return builder.toString();
    }
}
