/*
 * Turns raw element bytes into a number on request. A Duration of 4 or 8 bytes is read as a
 * big-endian float or double; any other element or length becomes an unsigned integer.
 */
package app.ebml;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A leaf element's bytes: text, an unsigned integer, or (Duration) a float.
 */
public final class BinaryValue extends EbmlValue {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final int DURATION = 0x4489;

    public final byte[] bytes;

    public BinaryValue(int id, byte[] bytes) {
        super(id);
        this.bytes = bytes;
    }

    /**
     * Big-endian unsigned value of up to 8 bytes.
     */
    public Long unsignedValue() {
        long value = 0;
        for (byte b : bytes) {
            // For example, bytes 01 02 give 0x0102 = 258. Empty bytes give 0, and more than 8
            // bytes keep only the last 8.
            value = value << 8 | (b & 0xff);
        }
        return value;
    }

    @Override
    public Number number() {
        if (id == DURATION) {
            if (bytes.length == 4) {
                return ByteBuffer.wrap(bytes).getFloat();
            }
            if (bytes.length == 8) {
                return ByteBuffer.wrap(bytes).getDouble();
            }
        }
        return unsignedValue();
    }
}
