package app.io;

import app.media.BufferedChannelReader;

import java.io.IOException;

/**
 * Moves over a file read through a BufferedChannelReader. After each move it buffers headerBytes
 * (or what is left of the file), so that an element header can be read at once.
 */
public final class ChannelCursor {
    public final int headerBytes;
    public BufferedChannelReader source;

    public ChannelCursor(int headerBytes) {
        this.headerBytes = headerBytes;
    }

    public void seek(long position) throws IOException {
        if (position < 0 || position > source.size || !source.seek(position)) {
            throw new IOException("Seek outside the file: " + position);
        }
        source.ensureAvailable((int) Math.min(headerBytes, source.size - position));
    }

    public void skip(long count) throws IOException {
        seek(source.position2() + count);
    }

    public long position() {
        return source.position2();
    }

    /**
     * Buffers the next count bytes when they fit the reader's buffer.
     */
    public void prefetch(int count) {
        source.ensureAvailable((int) Math.min(count, source.size - source.position2()));
    }

    public void close() {
        source.close();
    }
}
