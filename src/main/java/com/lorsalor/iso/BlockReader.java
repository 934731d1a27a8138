/*
 * Gives sequential and random access to a FileChannel through one direct 1024-byte buffer that
 * holds a window of two consecutive 512-byte blocks starting at currentBlock. position() maps the
 * buffer position back to a file offset, and seek() moves the window only when the target lies
 * outside it. ensure() loads more input before the typed reads take bytes from the buffer, and
 * read() copies what is buffered and then reads whole blocks straight from the channel.
 * IOExceptions from seeking are rethrown unchecked.
 */
package com.lorsalor.iso;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Reads from a FileChannel and keeps track of the current position in the input.
 * Input is performed through "Blocks" of 512 bytes, two of which fit in the
 * buffer (1024 bytes).
 */
public final class BlockReader implements AutoCloseable {
    /**
     * Index of the first block in the window; Long.MIN_VALUE means nothing is loaded yet, so the
     * first seek always reads.
     */
    public long currentBlock = Long.MIN_VALUE;
    public final FileChannel channel;
    public final int blockSize;
    public final ByteBuffer buffer;

    public BlockReader(final FileChannel channel) {
        // The limit is then set equal to the position, so the buffer starts empty and
        // hasRemaining() is false until a seek loads data.
        buffer = ByteBuffer.allocateDirect(1024);
        ((Buffer) buffer).limit(buffer.position());
        blockSize = 512;
        this.channel = channel;
    }

    public int readInt() {
        ensure(4);
        return buffer.getInt();
    }

    public short readShort() {
        ensure(2);
        return buffer.getShort();
    }

    /**
     * Reads a NUL terminated string, loading more input as needed.
     */
    public String readString() {
        // Collects bytes into an array that grows by 16, loads one more byte whenever the buffer
        // runs dry, and returns at the first zero byte, which is consumed but not included; bytes
        // are decoded with the platform default charset.
        byte[] bytes = new byte[16];
        int position = 0;
        while (true) {
            String value = null;
            while (buffer.hasRemaining()) {
                byte terminal = buffer.get();
                if (terminal == 0) {
                    value = new String(bytes, 0, position);
                    break;
                }
                if (position == bytes.length) {
                    bytes = Arrays.copyOf(bytes, position + 16);
                }
                bytes[position++] = terminal;
            }
            if (value != null) {
                return value;
            }
            ensure(1);
        }
    }

    public byte[] readBytes(final int bytes) throws IOException {
        final byte[] array = new byte[bytes];
        // When all the bytes are already buffered they are copied directly; otherwise read()
        // combines the buffer, block reads and ensure().
        if (buffer.remaining() >= bytes) {
            buffer.get(array);
        } else {
            read(ByteBuffer.wrap(array));
        }
        return array;
    }

    public long skip(final long bytes) {
        final long position = position();
        seek(position + bytes);
        // Returns the distance actually moved, which is less than requested when seek clamps at
        // the end of the loaded data.
        return position() - position;
    }

    public long position() {
        // File offset of the buffer position: block index times 512 plus the position, e.g. block
        // 3 at buffer position 20 is 3*512+20 = 1556.
        return currentBlock * buffer.capacity() / 2 + buffer.position();
    }

    /**
     * The final position is clamped to the buffer limit, so a target past the data read near end
     * of file leaves the buffer at its end instead of failing.
     */
    public void seek(final long pos) {
        final int blockSize = this.blockSize;
        // A target in the current or next block is already covered by the window, so only the
        // buffer position changes.
        long nowBlock = pos / blockSize;
        if (currentBlock == nowBlock || currentBlock + 1 == nowBlock) {
            // Same Block/Next Block
        } else {
            // Unless the target is exactly two blocks ahead and data remains, the buffer is
            // cleared and refilled from the target block, which becomes currentBlock.
            if (!buffer.hasRemaining() || nowBlock != currentBlock + 2) {
                ((Buffer) buffer).clear();
                currentBlock = nowBlock;
            } else {
                ((Buffer) buffer).position(blockSize);
                // For the block two ahead, compact moves the second loaded block to the front and
                // currentBlock advances by one, so only the following block is read into the freed
                // half, e.g. window 4-5 becomes 5-6 and only block 6 is read.
                buffer.compact();
                nowBlock = ++currentBlock + 1;
            }
            try {
                // Positional read, so the channel's own position is neither used nor changed.
                final int read = channel.read(buffer, nowBlock * blockSize);
                if (read > 0) {
                    ((Buffer) buffer).flip();
                    final int blocksRead = read / blockSize;
                } else {
                    ((Buffer) buffer).flip();
                }
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        ((Buffer) buffer).position(Math.min((int) (pos - currentBlock * blockSize), buffer.limit()));
    }

    /**
     * Ensures that more bytes are in the buffer. This may require a seek() and
     * seek() back
     */
    public void ensure(final int forBytes) {
        // Seeking ahead by forBytes and then back makes the window cover both offsets where they
        // fit in two blocks; if the bytes are still short, as at end of file, it throws
        // BufferOverrun.
        if (buffer.remaining() < forBytes) {
            final long pos = position();
            seek(pos + forBytes);
            seek(pos);
            if (buffer.remaining() < forBytes) {
                throw sneakyThrow(new IOException("BufferOverrun {blockSize=" + blockSize + ", bytes=" + forBytes + "}"));
            }
        }
    }

    /**
     * Reads in chunks into the destination. Each chunk comes from the shared buffer
     * or directly from the channel if it is at least a block.
     * During a block channel read operation, the limit for the destination is changed.
     */
    public int read(final ByteBuffer dst) throws IOException {
        final int position = dst.position();
        // Buffered bytes are drained first; whatever dst still lacks then comes from the channel.
        IsoUtils.copyUpTo(buffer, dst);
        if (dst.hasRemaining()) {
            // Buffer is now empty.
            if (dst.remaining() >= blockSize) {
                // Only whole blocks are read straight into dst, from the block after the window,
                // e.g. 1300 bytes left gives 2 blocks or 1024 bytes and the other 276 come through
                // the buffer; the dst limit is lowered to that length and restored in finally.
                final int blocksToRead = dst.remaining() / blockSize;
                final int blockSize = this.blockSize;
                final int length = blocksToRead * blockSize;
                final int limit = dst.limit();
                try {
                    ((Buffer) dst).limit(dst.position() + length);
                    final int read = channel.read(dst, (currentBlock + 2) * blockSize);
                    if (read == length) {
                        // The drained buffer keeps its position, so advancing currentBlock by the
                        // blocks read keeps position() equal to the file offset after them.
                        currentBlock += blocksToRead;
                    } else if (read > 0) {
                        // A short read advances currentBlock only by the whole blocks read, moves
                        // the partial tail through the start of the buffer, and returns without a
                        // further ensure.
                        final int blocksRead = read / blockSize;
                        final int additional1 = read - blocksRead * blockSize;
                        final int noTrim = dst.position();
                        ((Buffer) buffer).rewind();
                        ((Buffer) buffer).limit(additional1);
                        final int position1 = noTrim - buffer.remaining();
                        ((Buffer) dst).position(position1);
                        IsoUtils.copyUpTo(dst, buffer);
                        currentBlock += blocksRead;
                        return dst.position() - position;
                    } else {
                        // Nothing read, as at end of file: only what the buffer supplied is
                        // counted.
                        return dst.position() - position;
                    }
                } finally {
                    ((Buffer) dst).limit(limit);
                }
            }
            // Fewer than a block remain, so they are loaded through the window and copied; ensure
            // throws if the input ends first.
            ensure(dst.remaining());
            IsoUtils.copyUpTo(buffer, dst);
        }
        return dst.position() - position;
    }

    @Override
    public void close() throws IOException {
        // Closing the reader closes the channel it was given.
        channel.close();
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass without a throws clause; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
