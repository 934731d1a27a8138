/*
 * Reads one of two full boxes chosen by kind: for kind 2 a single item id whose width depends on
 * the version, otherwise a count-prefixed list of 64-bit offsets returned as LongValues.
 */
package boxes;

import app.boxes.LongValues;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;

/**
 * Kind 1 'co64': the 64-bit chunk offsets; kind 2 'pitm': the primary item id (16 bits in version
 * 0, else 32).
 */
public class ArrayReader implements ObjectReader {
    public final int kind;

    public ArrayReader(int kind) {
        this.kind = kind;
    }

    @Override
    public Object read(ReadContext context, BlockReader reader) throws IOException {
        // The version is the top byte of the first word; the low 24 flag bits are dropped.
        int version = reader.readInt() >>> 24;
        if (kind == 2) {
            return version == 0 ? FixedReader.readUnsigned(reader, 2) : reader.readInt();
        }
        int count = reader.readInt();
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            reader.ensure(8);
            offsets[i] = reader.buffer.getLong();
        }
        return new LongValues(offsets);
    }
}
