package app.bits;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The allocation bitmaps' bit set, read from a volume's bytes as AbstractSectorFileSystem does. */
public class SegmentedBitSetTest {
    @Test
    public void aShortLastWordCountsOnlyItsOwnBits() {
        // 9 bytes: one full word of zeros, then a last byte whose bit 7 (cluster 71) is in use.
        ByteBuffer bytes = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put(8, (byte) 0x80);
        SegmentedBitSet bits = new SegmentedBitSet();
        bits.appendFrom(bytes);
        assertEquals(72, bits.length());
        assertEquals(1, bits.cardinality());
        assertEquals(71, bits.nextSetBit(0));
    }

    @Test
    public void readingFromInsideAWordLeavesItsBits() {
        // Bits 2 and 5 in use; the bytes are read out from bit 2 on, as from the middle of a word.
        ByteBuffer bytes = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put(0, (byte) 0x24);
        SegmentedBitSet bits = new SegmentedBitSet();
        bits.appendFrom(bytes);
        ByteBuffer out = ByteBuffer.allocate(8);
        bits.readAt(2, out);
        assertEquals(0x09, out.get(0));
        assertEquals(2, bits.nextSetBit(0));
        assertEquals(5, bits.nextSetBit(3));
    }
}
