/*
 * Lets FileChannel users read and write a file whose bytes lie in cluster runs on a device,
 * through a ClusterSource. The absolute read and write do the work: under the source's lock they
 * map the position to a run with setPosition2, copy at most the rest of that run through the
 * source's reader, and repeat run by run. The relative, vectored and transfer methods are built on
 * those two. The channel's own position moves only through the relative read and write (which the
 * vectored forms call), position(long), and truncate, which pulls it back to the new size. Mapping
 * and locking are refused with an IOException.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * A FileChannel over a ClusterSource: a file position is mapped through the source's runs to a
 * device offset, and the bytes are read from (or written to) the source's reader there. Mode 1
 * only reads; any other mode also writes, and is passed on to the device as the write's access.
 * A write past the end first grows the source (trim) and then sets its new length (seekTo).
 */
public final class ChannelOutput extends FileChannel {
    public final ClusterSource source;
    public final int mode;
    /**
     * Position for the relative read and write; it starts at 0 and is left alone by the absolute
     * forms and by the transfers.
     */
    public long position;

    public ChannelOutput(ClusterSource source, int mode) {
        this.source = source;
        this.mode = mode;
    }

    /**
     * isOpen turns false once the channel is closed, so every public operation that calls this
     * fails from then on with ClosedChannelException.
     */
    private void checkOpen() throws IOException {
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
    }

    @Override
    public int read(ByteBuffer dst, long position) throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("Negative position: " + position);
        }
        checkOpen();
        // setPosition2 stores the device position that getPosition then returns, so both calls
        // must run under one lock to keep another thread from moving the source in between.
        synchronized (source) {
            final long length = source.getLength();
            if (position >= length) {
                return -1;
            }
            int total = 0;
            while (dst.hasRemaining() && position < length) {
                // Bytes left in the run that holds position; 0 when position lies past the runs.
                final int inRun = source.setPosition2(position);
                if (inRun <= 0) {
                    break;
                }
                // The count is the smallest of the run's rest, the file's rest and the room in
                // dst: with 4096 bytes left in the run, 1000 left in the file and 8192 free in
                // dst, 1000 bytes are read.
                final int count = (int) Math.min(Math.min(inRun, length - position), dst.remaining());
                // The reader gets a duplicate capped at count, so dst's own limit is untouched;
                // dst is then advanced by what was actually read.
                final ByteBuffer part = dst.duplicate();
                part.limit(part.position() + count);
                final int read = source.getReader().read(part, source.getPosition());
                if (read <= 0) {
                    break;
                }
                dst.position(dst.position() + read);
                position += read;
                total += read;
            }
            // End of stream is reported only when nothing was read and dst still had room; a dst
            // with no room gives 0, not -1.
            return total == 0 && dst.hasRemaining() ? -1 : total;
        }
    }

    @Override
    public int write(ByteBuffer src, long position) throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("Negative position: " + position);
        }
        checkOpen();
        if (mode == 1) {
            throw new NonWritableChannelException();
        }
        synchronized (source) {
            final long end = position + src.remaining();
            final boolean grows = end > source.getLength();
            if (grows) {
                // A source that cannot grow fails the write before any byte is written; a growable
                // one is first trimmed to end so that clusters exist for the new bytes.
                if (!(source instanceof SeekableClusterSource)) {
                    throw new IOException("Write past the end of a fixed length source: " + end);
                }
                ((SeekableClusterSource) source).trim(end);
            }
            int total = 0;
            while (src.hasRemaining()) {
                final int inRun = source.setPosition2(position);
                // A failure here or below throws after earlier runs were already written.
                if (inRun <= 0) {
                    throw new IOException("No cluster at position " + position);
                }
                final ByteBuffer part = src.duplicate();
                part.limit(part.position() + Math.min(inRun, src.remaining()));
                // readBlock is given mode as the access, and here it writes the part at the mapped
                // device position.
                final int written = source.getReader().readBlock(part, source.getPosition(), mode);
                if (written <= 0) {
                    throw new IOException("Write failed at position " + position);
                }
                src.position(src.position() + written);
                position += written;
                total += written;
            }
            // The new length is set only after every byte went out, so a write that throws midway
            // does not reach this step.
            if (grows) {
                ((SeekableClusterSource) source).seekTo(end);
            }
            return total;
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // The position moves only on a positive count, so end of stream (-1) leaves it where it
        // was.
        final int read = read(dst, position);
        if (read > 0) {
            position += read;
        }
        return read;
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        long total = 0;
        for (int i = offset; i < offset + length; i++) {
            if (!dsts[i].hasRemaining()) {
                continue;
            }
            final int read = read(dsts[i]);
            if (read < 0) {
                return total == 0 ? -1 : total;
            }
            total += read;
            // A buffer left partly filled means the source gave no more for now, so later buffers
            // are not tried.
            if (dsts[i].hasRemaining()) {
                break;
            }
        }
        return total;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // A successful write always moves the position by the bytes written, since the absolute
        // write throws rather than return short.
        final int written = write(src, position);
        position += written;
        return written;
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        long total = 0;
        for (int i = offset; i < offset + length; i++) {
            // Buffers are written in order; an exception leaves the earlier buffers written.
            total += write(srcs[i]);
        }
        return total;
    }

    @Override
    public long position() throws IOException {
        checkOpen();
        return position;
    }

    @Override
    public FileChannel position(long newPosition) throws IOException {
        if (newPosition < 0) {
            throw new IllegalArgumentException("Negative position: " + newPosition);
        }
        checkOpen();
        position = newPosition;
        return this;
    }

    @Override
    public long size() throws IOException {
        checkOpen();
        return source.getLength();
    }

    /**
     * Cuts the source to size bytes (freeing the clusters past it); a larger size changes nothing.
     */
    @Override
    public FileChannel truncate(long size) throws IOException {
        if (size < 0) {
            throw new IllegalArgumentException("Negative size: " + size);
        }
        checkOpen();
        if (mode == 1) {
            throw new NonWritableChannelException();
        }
        synchronized (source) {
            // Only a smaller size changes the source: trim frees the clusters past it and seekTo
            // records the new length.
            if (size < source.getLength()) {
                if (!(source instanceof SeekableClusterSource)) {
                    throw new IOException("Cannot truncate a fixed length source");
                }
                final SeekableClusterSource seekable = (SeekableClusterSource) source;
                seekable.trim(size);
                seekable.seekTo(size);
            }
        }
        // A position past the new end is pulled back, for example 5000 to 4096 after
        // truncate(4096).
        if (position > size) {
            position = size;
        }
        return this;
    }

    /**
     * Every write goes to the device at once, so there is nothing to force.
     */
    @Override
    public void force(boolean metaData) throws IOException {
        checkOpen();
    }

    @Override
    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        // At most 64 KiB is held in memory at a time; a count of 0 allocates an empty buffer and
        // the loop does not run.
        final ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count, 65536));
        long done = 0;
        while (done < count) {
            buffer.clear();
            buffer.limit((int) Math.min(buffer.capacity(), count - done));
            final int read = read(buffer, position + done);
            if (read <= 0) {
                break;
            }
            buffer.flip();
            // The target may take part of the buffer per call, so this drains it before the next
            // read; done counts the bytes the target took.
            while (buffer.hasRemaining()) {
                done += target.write(buffer);
            }
        }
        return done;
    }

    @Override
    public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count, 65536));
        long done = 0;
        while (done < count) {
            buffer.clear();
            buffer.limit((int) Math.min(buffer.capacity(), count - done));
            // src is read from its own position, and the bytes are written at position plus done
            // without moving this channel's position.
            final int read = src.read(buffer);
            if (read <= 0) {
                break;
            }
            buffer.flip();
            done += write(buffer, position + done);
        }
        return done;
    }

    /**
     * A run list on a device can't be mapped into memory.
     */
    @Override
    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
        throw new IOException("Mapping not supported");
    }

    @Override
    public FileLock lock(long position, long size, boolean shared) throws IOException {
        throw new IOException("Locking not supported");
    }

    @Override
    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        throw new IOException("Locking not supported");
    }

    @Override
    protected void implCloseChannel() throws IOException {
        // The source is closed only when it implements Closeable.
        if (source instanceof Closeable) {
            ((Closeable) source).close();
        }
    }
}
