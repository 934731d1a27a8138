/*
 * Serves the bytes of one MTP object through a positional, read-only source. Each read fetches up
 * to 1 MiB at the asked offset with GetPartialObject, holding the session lock only for that
 * transaction. When the offset does not fit 32 bits, or the device's operation list lacks
 * GetPartialObject, the object is fetched once whole with GetObject and later reads are cut from
 * that cached array until close drops it. Block writes always throw.
 */
package app.mtp;

import app.io.ClusterSource;
import app.io.PositionalReader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * The bytes of one object, as a ClusterSource for app.io.ChannelOutput: the object is a single run
 * whose device offset is the file offset, read with GetPartialObject (or, on a device without it,
 * once whole with GetObject). Objects are not written through it.
 */
public final class ObjectStream implements ClusterSource, PositionalReader {
    /** Most bytes asked for in one GetPartialObject. */
    private static final int MAX_READ = 1 << 20;

    public final MtpSession session;
    public final MtpObject object;
    public long position;
    private byte[] whole;

    public ObjectStream(MtpSession session, MtpObject object) {
        this.session = session;
        this.object = object;
    }

    @Override
    public final PositionalReader getReader() {
        return this;
    }

    @Override
    public final int setPosition2(long position) {
        this.position = position;
        // Bytes left from the new position, clamped to 0..Integer.MAX_VALUE; size 10 at position 4
        // gives 6, and a position past the end gives 0.
        return (int) Math.max(0, Math.min(object.size - position, Integer.MAX_VALUE));
    }

    @Override
    public final int getBytesPerCluster() {
        return 4096;
    }

    @Override
    public final long getPosition() {
        return position;
    }

    @Override
    public final long getLength() {
        return object.size;
    }

    @Override
    @SneakyThrows
    public final int read(ByteBuffer buffer, long sourcePosition) {
        // Bounded by buffer room, MAX_READ and bytes left: size 3 MiB at 2.5 MiB with a 1 MiB
        // buffer asks for 0.5 MiB; at or past the end it returns -1.
        int count = (int) Math.min(Math.min(buffer.remaining(), MAX_READ), object.size - sourcePosition);
        if (count <= 0) {
            return -1;
        }
        DeviceInfo device = session.deviceInfo;
        // GetPartialObject carries the offset as a 32-bit parameter. binarySearch needs
        // device.operations sorted, and with no DeviceInfo the partial read is tried.
        if (sourcePosition > 0xFFFFFFFFL
                || device != null && Arrays.binarySearch(device.operations, MtpSession.GET_PARTIAL_OBJECT) < 0) {
            return readWhole(buffer, sourcePosition, count);
        }
        MtpRequest request = new MtpRequest(MtpSession.GET_PARTIAL_OBJECT);
        request.setParam(1, object.handle);
        request.setParam(2, (int) sourcePosition);
        request.setParam(3, count);
        ByteBuffer data;
        // The lock is released in finally, so a failed transaction does not leave the session
        // held.
        session.acquire();
        try {
            data = session.transact(request, null);
        } finally {
            session.lock.release();
        }
        ((Buffer) data).flip();
        // The reply is capped at count, so a longer reply cannot overrun the caller's buffer.
        int n = Math.min(data.remaining(), count);
        ((Buffer) data).limit(n);
        buffer.put(data);
        return n;
    }

    /** Reads from the whole object, fetched once with GetObject. */
    private int readWhole(ByteBuffer buffer, long sourcePosition, int count) throws MtpException {
        if (whole == null) {
            MtpRequest request = new MtpRequest(MtpSession.GET_OBJECT);
            request.setParam(1, object.handle);
            session.acquire();
            try {
                whole = session.transact(request, null).array();
            } finally {
                session.lock.release();
            }
        }
        // Bounded by the fetched array rather than object.size, as the two can differ.
        int n = (int) Math.min(count, whole.length - sourcePosition);
        if (n <= 0) {
            return -1;
        }
        buffer.put(whole, (int) sourcePosition, n);
        return n;
    }

    @Override
    public final int readBlock(ByteBuffer buffer, long sourcePosition, int mode) throws IOException {
        throw new IOException("MTP objects are not written");
    }

    @Override
    public final void close() {
        whole = null;
    }
}
