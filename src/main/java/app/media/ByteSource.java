package app.media;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ByteSource extends AutoCloseable {

    /**
     * Move the reader forward by count bytes
     * */
    boolean skip(long count);

    /**
     * Seek the reader to the new position
     * */
    boolean seek(long position) throws IOException;

    /**
     * Ensure that at least the given number of bytes remain in the buffer
     * */
    boolean ensureAvailable(int bytes);

    ByteBuffer buffer();

    long position2();

    void read(ByteBuffer dst) throws IOException;

    void close();

    long length();
}
