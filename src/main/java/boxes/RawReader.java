/*
 * Reads a count-prefixed list of 32-bit chunk offsets, widening each to an unsigned long to fill
 * the same LongValues as the 64-bit form.
 */
package boxes;

import app.boxes.LongValues;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;

/**
 * 'stco': the 32-bit chunk offsets.
 */
public class RawReader implements ObjectReader {
    @Override
    public Object read(ReadContext context, BlockReader reader) throws IOException {
        // Version and flags.
        reader.skip(4);
        int count = reader.readInt();
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = reader.readInt() & 0xffffffffL;
        }
        return new LongValues(offsets);
    }
}
