package arrays;

/**
 * A value that holds bytes, printed byte by byte.
 */
public interface ByteArrayProvider {
    byte[] getBytes();
}
