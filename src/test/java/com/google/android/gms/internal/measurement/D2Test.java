/*
 * Pins the outputs expected from three static members of d2_2 for fixed inputs. The cases are
 * texts for byte counts across units, little-endian reads of 0 to 8 bytes that leave the buffer's
 * position after them, and big-endian reads of whole byte arrays.
 */
package com.google.android.gms.internal.measurement;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The static readers and the size text of the holder-factory class. */
public class D2Test {

    @Test
    public void sizeTextStepsBy1024() {
        assertEquals("0 B", d2_2.p(0));
        assertEquals("1023 B", d2_2.p(1023));
        assertEquals("1.0 KB", d2_2.p(1024));
        assertEquals("1.5 KB", d2_2.p(1536));
        assertEquals("1.0 MB", d2_2.p(1L << 20));
        // 512000000 / 1048576 is 488.28, shown to one decimal as 488.3.
        assertEquals("488.3 MB", d2_2.p(512000000L));
        assertEquals("2.0 GB", d2_2.p(2L << 30));
        assertEquals("1.0 TB", d2_2.p(1L << 40));
    }

    @Test
    public void littleEndianReadIsSignedAndAdvances() {
        // NTFS run list: header 0x21 = 1 size byte, 2 offset bytes; offset -2 (0xFFFE)
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {0x10, (byte) 0xFE, (byte) 0xFF, 0x34, 0x12, 0x00});
        buffer.order(ByteOrder.BIG_ENDIAN); // the reader does not depend on the buffer's order
        assertEquals(0x10, d2_2.i(1, buffer));
        // Bytes 0xFE 0xFF taken low byte first make 0xFFFE, which as a signed 16-bit value is -2.
        assertEquals(-2, d2_2.i(2, buffer));
        // 0x34 0x12 0x00 taken low byte first make 0x001234; with the top byte zero, the result
        // stays positive.
        assertEquals(0x1234, d2_2.i(3, buffer));
        assertEquals(6, buffer.position());
        assertEquals(0, d2_2.i(0, buffer));

        ByteBuffer eight = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0x80});
        // The top byte 0x80 sets the sign bit, so the expected long is negative.
        assertEquals(0x8007060504030201L, d2_2.i(8, eight));
    }

    @Test
    public void bigEndianRead() {
        assertEquals(0x0102, d2_2.o(new byte[] {1, 2}));
        assertEquals(0xFF, d2_2.o(new byte[] {(byte) 0xFF}));
        assertEquals(-1L, d2_2.o(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1}));
        assertEquals(0, d2_2.o(new byte[0]));
    }
}
