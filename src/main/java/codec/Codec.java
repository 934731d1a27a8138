package codec;

/**
 * The app's own encoded strings are not decoded here: decode copies the bytes into the output as
 * they are.
 */
public final class Codec {
    private Codec() {
    }

    public static void decode(byte[] encoded, byte[] out) {
        System.arraycopy(encoded, 0, out, 0, Math.min(encoded.length, out.length));
    }
}
