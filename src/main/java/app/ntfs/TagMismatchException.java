/*
 * Reports a wrong tag: the expected int is printed as the four characters of its little-endian
 * bytes in the default charset, and the received one in hex.
 */
package app.ntfs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TagMismatchException extends IOException {

    public TagMismatchException(int expected, int got) {
        super("Expected: " + expectedTag(expected) + " got: 0x" + Integer.toHexString(got));
    }

    private static String expectedTag(int tag) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(tag);
        return new String(buffer.array());
    }
}
