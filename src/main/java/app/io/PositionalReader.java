package app.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface PositionalReader extends Closeable {
    // Read the buffer from source at position, limiting the read to limit number of bytes.
    public int readBlock(ByteBuffer buffer, long sourcePosition, int byteLimit) throws IOException;

    // Read from source into the buffer at position.
    public int read(ByteBuffer buffer, long sourcePosition);
}
