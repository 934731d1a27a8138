package app.io;

import app.media.ByteSource;

import java.nio.ByteBuffer;

/**
 * A ByteSource over bytes in memory (e.g. an Ogg packet put together from its pages); positions
 * count from the start of the buffer. A buffer smaller than minCapacity, or any buffer when direct
 * is asked for, is first copied into a new one of that kind.
 */
public final class ByteBufferReader implements ByteSource {
    public final ByteBuffer buffer;

    public ByteBufferReader(ByteBuffer buffer, int minCapacity, boolean direct) {
        if (direct || buffer.capacity() < minCapacity) {
            int capacity = Math.max(minCapacity, buffer.remaining());
            ByteBuffer copy = direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
            copy.order(buffer.order());
            copy.put(buffer.duplicate());
            copy.flip();
            buffer = copy;
        }
        this.buffer = buffer;
    }

    @Override
    public boolean skip(long count) {
        return seek(buffer.position() + count);
    }

    @Override
    public boolean seek(long position) {
        if (position < 0 || position > buffer.limit()) {
            buffer.position(buffer.limit());
            return false;
        }
        buffer.position((int) position);
        return true;
    }

    @Override
    public boolean ensureAvailable(int bytes) {
        return buffer.remaining() >= bytes;
    }

    @Override
    public ByteBuffer buffer() {
        return buffer;
    }

    @Override
    public long position2() {
        return buffer.position();
    }

    @Override
    public void read(ByteBuffer dst) {
        int count = Math.min(dst.remaining(), buffer.remaining());
        ByteBuffer part = buffer.duplicate();
        part.limit(part.position() + count);
        dst.put(part);
        buffer.position(buffer.position() + count);
    }

    @Override
    public void close() {
    }

    @Override
    public long length() {
        return buffer.limit();
    }
}
