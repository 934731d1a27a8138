package util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Reads a RIFF file (little-endian) through a buffer; buffer index 0 is file offset base, so the
 * file position is base + buffer.position().
 */
public final class RiffReader implements AutoCloseable {
    public final FileChannel channel;
    public final ByteBuffer buffer;
    public long base;

    public RiffReader(FileChannel channel) throws IOException {
        this.channel = channel;
        buffer = ByteBuffer.allocate(8192);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.limit(0);
        base = channel.position();
    }

    /**
     * Makes count bytes readable from the buffer, or throws at the end of the file.
     */
    public void ensureAvailable(int count) throws IOException {
        if (buffer.remaining() >= count) {
            return;
        }
        base += buffer.position();
        buffer.compact();
        while (buffer.position() < count) {
            if (channel.read(buffer, base + buffer.position()) <= 0) {
                buffer.flip();
                throw new IOException("Unexpected end of RIFF file");
            }
        }
        buffer.flip();
    }

    public int readInt() throws IOException {
        ensureAvailable(4);
        return buffer.getInt();
    }

    /**
     * Moves count bytes on (back when negative).
     */
    public void skip(long count) {
        long target = base + buffer.position() + count;
        if (target >= base && target <= base + buffer.limit()) {
            buffer.position((int) (target - base));
        } else {
            base = target;
            buffer.limit(0);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
