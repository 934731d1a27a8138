/*
 * Serves reads of a value held in the buffer taken from a ResidentAttribute, acting as both the
 * cluster source and its own positional reader. Positions are byte offsets into that buffer's
 * capacity. setPosition2 stores a position and reports how many bytes are left from it. read
 * copies through a duplicate, so the shared buffer's own position and limit never move. readBlock
 * always throws.
 */
package app.ntfs;

import app.io.ClusterSource;
import app.io.PositionalReader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Read-only source over a value kept inside its file record (a resident $DATA), so that a read
 * channel needs no clusters: positions are offsets into the value.
 */
public final class ResidentSource implements ClusterSource, PositionalReader {
    public final ByteBuffer value;
    public final int bytesPerCluster;
    public long position;

    public ResidentSource(ResidentAttribute attribute, int bytesPerCluster) {
        this.value = attribute.getValueBuffer();
        this.bytesPerCluster = bytesPerCluster;
    }

    @Override
    public final PositionalReader getReader() {
        return this;
    }

    @Override
    public final int setPosition2(long position) {
        this.position = position;
        // Clamped at zero past the end: with capacity 100, position 120 gives 0 rather than -20.
        return (int) Math.max(0, value.capacity() - position);
    }

    @Override
    public final int getBytesPerCluster() {
        return bytesPerCluster;
    }

    @Override
    public final long getPosition() {
        return position;
    }

    @Override
    public final long getLength() {
        return value.capacity();
    }

    @Override
    public final int readBlock(ByteBuffer buffer, long sourcePosition, int byteLimit) throws IOException {
        throw new IOException("Read Only");
    }

    @Override
    public final int read(ByteBuffer buffer, long sourcePosition) {
        if (sourcePosition >= value.capacity()) {
            return -1;
        }
        ByteBuffer part = value.duplicate();
        part.position((int) sourcePosition);
        // The copy stops at whichever comes first, the room left in the destination or the value's
        // end. For example, capacity 100, sourcePosition 90 and 50 bytes of room set the limit to
        // 100, so 10 bytes are copied and counted.
        part.limit((int) Math.min(value.capacity(), sourcePosition + buffer.remaining()));
        int count = part.remaining();
        buffer.put(part);
        return count;
    }

    @Override
    public final void close() {
    }
}
