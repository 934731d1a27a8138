package app.hash;

import java.nio.ByteBuffer;

/**
 * How exFAT entries are hashed and read: the NameHash of a name, whether a stream extension says
 * NoFatChain, and whether the strategy is the raw one. {@code hasher} is the one shared by every
 * exFAT volume (the application sets it at start; the first mount sets a raw one otherwise).
 */
public abstract class NameHasher {

    public static NameHasher hasher;

    public abstract short hash(String name);

    /**
     * @param position offset of the stream extension entry in buffer
     */
    public abstract boolean hasNoFatChain(int position, ByteBuffer buffer);

    public abstract boolean isRaw();

    /**
     * One step of the exFAT 16-bit checksum: rotate right by one, then add the byte.
     */
    public static int hashStep(int hash, byte value) {
        return (((hash & 1) << 15) | ((hash & 0xffff) >>> 1)) + (value & 0xff) & 0xffff;
    }

    /**
     * Hidden strings are passed on as they are: the bytes are copied undecoded.
     */
    public static void decode(byte[] source, byte[] target) {
        System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
    }
}
