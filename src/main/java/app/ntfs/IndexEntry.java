/*
 * An index entry buffer: a 16-byte header holding a reference word, sizes and flags, followed by a
 * copy of a file name attribute as its key. Entries with flag 2 carry no key, and toString shows
 * them as *END*; flag 1 adds a trailer value, shown after an arrow. equals and the charMap key
 * both use the key's name.
 */
package app.ntfs;

import app.io.AbstractSectorFileSystem;
import com.google.android.gms.internal.measurement.H1_2;

import java.nio.ByteBuffer;

public final class IndexEntry extends AbstractRecord {
    public static final NtfsRecords factory = new NtfsRecords(0);

    public final FileNameAttribute getKey() {
        return hasFlag(2) ? null : new FileNameAttribute(this);
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof IndexEntry)) {
            return false;
        }
        IndexEntry entry = (IndexEntry) object;
        // Two entries match only if their first long and trailer agree and either both lack a key
        // or their names are equal.
        if (this.buffer.getLong(0) != entry.buffer.getLong(0) || getTrailer() != entry.getTrailer()) {
            return false;
        }
        FileNameAttribute attr = getKey();
        FileNameAttribute attr2 = entry.getKey();
        return (attr == null || attr2 == null) ? attr == attr2 : attr.getName().equals(attr2.getName());
    }

    @Override
    public final Comparable getKey(H1_2 charMap) {
        FileNameAttribute attr = getKey();
        return attr == null ? null : attr.getMappedName(charMap);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        if (hasFlag(2)) {
            if (!hasFlag(1)) {
                builder.append("*END*");
            }
        } else {
            builder.append(Long.toHexString(this.buffer.getLong(0)));
            builder.append('-');
            builder.append(getKey().getName());
        }
        if (hasFlag(1)) {
            builder.append("->");
            builder.append(Long.toHexString(getTrailer()));
        }
        return builder.toString();
    }

    // Builds the entry header and copies the key's name attribute behind it
    private static ByteBuffer createBuffer(long recWord, FileNameAttribute key, boolean direct) {
        // The key length is the name length byte at +64 of the name attribute, counted in two-byte
        // characters; e.g. 5 characters give 10 bytes, a key of 76 and an entry of 96 after
        // alignment.
        int kLen = (((ByteBuffer) key.connection).get(key.depth + 64) & 255) * 2;
        int size = NtfsVolume.alignEight(82 + kLen);
        ByteBuffer mbb = AbstractSectorFileSystem.allocateBuffer(size, direct);
        mbb.putLong(recWord);
        mbb.putShort((short) size);
        mbb.putShort((short) (66 + kLen));
        mbb.putInt(0);
        ByteBuffer feBuffer = (ByteBuffer) key.connection;
        int start = key.depth;

        // Limits the source to the 66 fixed bytes plus the name and copies from its start; the key
        // buffer's position and limit stay changed afterwards.
        feBuffer.limit((feBuffer.get(start + 64) & 255) * 2 + 66 + start);
        ((ByteBuffer) key.connection).position(key.depth);
        mbb.put((ByteBuffer) key.connection);
        return mbb;
    }

    public IndexEntry(long recWord, FileNameAttribute key, boolean direct) {
        super(createBuffer(recWord, key, direct));
    }

    public IndexEntry(ByteBuffer mbb) {
        super(mbb);
    }

}
