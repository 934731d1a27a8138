package app.util;

/**
 * Byte array helpers. {@link #transform} stands where the code turns hidden bytes (here the
 * signing certificate that seeds the USB command tags) into their working form; no such decoding
 * is written: the bytes are copied unchanged.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    /** Copies source into target unchanged (a no-op when both are the same array). */
    public static void transform(byte[] source, byte[] target) {
        if (source != target) {
            System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
        }
    }
}
