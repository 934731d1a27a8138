/*
 * Parses one fixed-layout full box, chosen by kind, after its version-and-flags word and returns a
 * value object per kind. The static helpers do the shared work: readSized builds big-endian
 * unsigned integers up to 8 bytes wide, and the other readers take their counts and ids through it
 * or readUnsigned. readLocations and readAssociations receive the version, and for associations
 * the low flag bit, that read has already decoded.
 */
package boxes;

import app.boxes.EsDescriptor;
import app.boxes.IntValues;
import app.boxes.MovieHeader;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;

/**
 * Reads a full box of fixed layout. Kind 0 'stz2' and 8 'stsz' (sample sizes), 1 'esds' (the
 * decoder's object type), 2 'hdlr' (the handler type), 3 'ispe' (image size), 4 'iloc' (item
 * locations), 5 'ipma' (item properties), 6 'mdhd' and 7 'mvhd' (time scale, duration, creation).
 */
public class FixedReader implements ObjectReader {
    public final int kind;

    public FixedReader(int kind) {
        this.kind = kind;
    }

    @Override
    public Object read(ReadContext context, BlockReader reader) throws IOException {
        int versionAndFlags = reader.readInt();
        int version = versionAndFlags >>> 24;
        switch (kind) {
            case 0: {
                // In 'stz2' the word after version and flags holds 3 reserved bytes, then the
                // field size in bits (4, 8 or 16).
                reader.skip(3);
                int fieldSize = readUnsigned(reader, 1);
                int count = reader.readInt();
                int[] sizes = new int[count];
                for (int i = 0; i < count; i++) {
                    // Four-bit sizes pack two samples per byte, high nibble first, and the inner
                    // ++i fills the second slot; byte 0x35 gives sizes 3 and 5.
                    if (fieldSize == 4) {
                        int pair = readUnsigned(reader, 1);
                        sizes[i] = pair >> 4;
                        if (++i < count) {
                            sizes[i] = pair & 0xf;
                        }
                    } else {
                        // Field size 8 or 16 becomes 1 or 2 bytes per entry.
                        sizes[i] = readUnsigned(reader, fieldSize / 8);
                    }
                }
                return new IntValues(sizes);
            }
            case 1:
                return readEsDescriptor(reader, context.end());
            case 2:
                reader.skip(4);
                return reader.readInt();
            case 3: {
                int width = reader.readInt();
                int height = reader.readInt();
                return new Content(width, height);
            }
            case 4:
                return readLocations(reader, version);
            case 5:
                return readAssociations(reader, version, versionAndFlags & 1);
            case 6:
            case 7: {
                // Ensures 8 bytes before the direct buffer read; version 1 has a 64-bit creation
                // time, version 0 a 32-bit one masked to unsigned.
                reader.ensure(8);
                long creationTime = version == 1 ? reader.buffer.getLong() : reader.readInt() & 0xffffffffL;
                // Skips the modification time, whose width matches the creation time's.
                if (version == 1) {
                    reader.skip(8);
                } else {
                    reader.skip(4);
                }
                int timeScale = reader.readInt();
                reader.ensure(8);
                long duration = version == 1 ? reader.buffer.getLong() : reader.readInt() & 0xffffffffL;
                return new MovieHeader(creationTime, timeScale, duration);
            }
            case 8: {
                int sampleSize = reader.readInt();
                int count = reader.readInt();
                // A nonzero sample size means every sample shares it and no table follows, so
                // IntValues gets the size and count instead of an array.
                if (sampleSize != 0) {
                    return new IntValues(sampleSize, count);
                }
                int[] sizes = new int[count];
                for (int i = 0; i < count; i++) {
                    sizes[i] = reader.readInt();
                }
                return new IntValues(sizes);
            }
            default:
                return null;
        }
    }

    /**
     * Reads a big-endian unsigned value of 0 to 8 bytes.
     */
    public static long readSized(BlockReader reader, int bytes) {
        long value = 0;
        // One ensure covers the whole value, and bytes 0 returns 0; bytes 00 01 02 give 0x000102 =
        // 258.
        reader.ensure(bytes);
        for (int i = 0; i < bytes; i++) {
            value = value << 8 | (reader.buffer.get() & 0xff);
        }
        return value;
    }

    public static int readUnsigned(BlockReader reader, int bytes) {
        return (int) readSized(reader, bytes);
    }

    /**
     * ES_Descriptor (tag 3) holding a DecoderConfigDescriptor (tag 4) whose first byte is the
     * object type: 0x40 AAC, 0x6B MP3.
     */
    public static EsDescriptor readEsDescriptor(BlockReader reader, long end) {
        // Needs room for a tag and one length byte before the end, and returns null when no
        // decoder config descriptor turns up.
        while (reader.position() + 2 <= end) {
            int tag = readUnsigned(reader, 1);
            int length = 0;
            // The length is coded in up to 4 bytes of 7 bits each, a set top bit meaning another
            // byte follows; 0x81 0x05 gives 1<<7 | 5 = 133.
            for (int i = 0; i < 4; i++) {
                int b = readUnsigned(reader, 1);
                length = length << 7 | (b & 0x7f);
                if ((b & 0x80) == 0) {
                    break;
                }
            }
            // The ES descriptor is entered, not skipped, so its children are read next: after the
            // 2-byte ES id, flag bits 0x80, 0x40 and 0x20 add a dependency id, a length-prefixed
            // URL and an OCR id.
            if (tag == 3) {
                reader.skip(2);
                int flags = readUnsigned(reader, 1);
                if ((flags & 0x80) != 0) {
                    reader.skip(2);
                }
                if ((flags & 0x40) != 0) {
                    reader.skip(readUnsigned(reader, 1));
                }
                if ((flags & 0x20) != 0) {
                    reader.skip(2);
                }
            } else if (tag == 4) {
                return new EsDescriptor(readUnsigned(reader, 1));
            } else {
                // Any other descriptor is skipped whole by its decoded length.
                reader.skip(length);
            }
        }
        return null;
    }

    public static ItemLocation[] readLocations(BlockReader reader, int version) {
        int sizes = readUnsigned(reader, 2);
        // The first 16 bits hold four 4-bit byte sizes: offset, length, base offset, and index
        // (from version 1 on); 0x4400 gives 4-byte offsets and lengths and no base offset.
        int offsetSize = sizes >> 12;
        int lengthSize = sizes >> 8 & 0xf;
        int baseOffsetSize = sizes >> 4 & 0xf;
        int indexSize = version >= 1 ? sizes & 0xf : 0;
        int count = version < 2 ? readUnsigned(reader, 2) : reader.readInt();
        ItemLocation[] locations = new ItemLocation[count];
        for (int i = 0; i < count; i++) {
            int id = version < 2 ? readUnsigned(reader, 2) : reader.readInt();
            if (version >= 1) {
                // construction method
                reader.skip(2);
            }
            // data reference index
            reader.skip(2);
            long baseOffset = readSized(reader, baseOffsetSize);
            int extentCount = readUnsigned(reader, 2);
            Extent[] extents = new Extent[extentCount];
            for (int j = 0; j < extentCount; j++) {
                // With index size 0 this skip moves nothing.
                reader.skip(indexSize);
                long offset = readSized(reader, offsetSize);
                long length = readSized(reader, lengthSize);
                extents[j] = new Extent((int) length, offset);
            }
            locations[i] = new ItemLocation(id, baseOffset, extents);
        }
        return locations;
    }

    public static Section[] readAssociations(BlockReader reader, int version, int wideIndexes) {
        int count = reader.readInt();
        Section[] sections = new Section[count];
        for (int i = 0; i < count; i++) {
            int id = version < 1 ? readUnsigned(reader, 2) : reader.readInt();
            int associations = readUnsigned(reader, 1);
            int[] indexes = new int[associations];
            for (int j = 0; j < associations; j++) {
                // The top bit marks an essential property.
                indexes[j] = wideIndexes != 0 ? readUnsigned(reader, 2) & 0x7fff : readUnsigned(reader, 1) & 0x7f;
            }
            sections[i] = new Section(id, indexes);
        }
        return sections;
    }
}
