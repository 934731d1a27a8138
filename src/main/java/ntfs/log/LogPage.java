/*
 * Exposes a ByteBuffer as a ByteSource. Reads, seeks and skips move the buffer's own position and
 * stop at its limit, and toString formats the contents by type. The (int, ByteBuffer) constructor
 * sets little-endian order. For types other than 8 it also marks the position that readWithRetry
 * resets to before a USB read.
 */
package ntfs.log;

import app.media.ByteSource;

import app.ntfs.UsbDriver;

import app.usb2.UsbException;

import android.hardware.usb.UsbEndpoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogPage implements ByteSource {

    /**
     * Copies only as many bytes as dst can hold. src ends advanced by that count, and its limit is
     * restored even if put throws.
     */
    public static void copyRemaining(ByteBuffer src, ByteBuffer dst) {
        if (dst.remaining() < src.remaining()) {
            int srcLimit = src.limit();
            src.limit(src.position() + dst.remaining());
            try {
                dst.put(src);
            } finally {
                src.limit(srcLimit);
            }
        } else dst.put(src);
    }
    final public ByteBuffer buffer;
    /**
     * Kind of data held; selects the {@link #toString()} format.
     * 8 = plain buffer, not marked on construction
     */
    public int type;

    public LogPage(int sectorSize) {
        this(8, ByteBuffer.allocate(sectorSize));
    }

    /**
     * Keeps data as given and leaves its byte order and mark unchanged.
     */
    public LogPage(ByteBuffer data, int type, boolean marks) {
        this.type = type;
        this.buffer = data;
    }

    public LogPage(int type, ByteBuffer b) {
        this.type = type;
        switch (type) {
            case 8:
                this.buffer = b;
                b.order(ByteOrder.LITTLE_ENDIAN);
                break;
            default:
                this.buffer = b;
                b.order(ByteOrder.LITTLE_ENDIAN);
                b.mark();
                break;
        }
    }

    /**
     * Wraps the 13 bytes at i as a marked type-6 page. The source buffer's position and limit are
     * restored afterwards, even when slicing fails.
     */
    public static LogPage sliceAt(int i, ByteBuffer buffer) {
        int position = buffer.position();
        int limit = buffer.limit();
        try {
            buffer.position(i);
            buffer.limit(i + 0xd);
            return new LogPage(6, buffer.slice());
        } finally {
            buffer.limit(limit);
            buffer.position(position);
        }
    }

    @Override
    public ByteBuffer buffer() {
        return buffer;
    }

    public int getSequenceNumber() {
        return buffer.getInt(8);
    }

    @Override
    public void close() {}

    /**
     * reset throws InvalidMarkException if the buffer has no mark. A negative result clears the
     * endpoint and retries once, and the second result is returned whatever it is. The log line
     * records whether the retry returned 13.
     */
    public int readWithRetry(UsbDriver usbInterface, UsbEndpoint endpoint, int length) throws UsbException {
        ByteBuffer buffer = this.buffer;
        buffer.reset();
        int readLength = usbInterface.readBuffer(buffer, endpoint, length);
        if (readLength < 0) {
            usbInterface.clearEndpoint(endpoint);
            readLength = usbInterface.readBuffer(buffer, endpoint, length);
            Logger.getLogger("Mass").log(Level.INFO, "CommandStatus failed, recovered: " + (readLength == 13));
        }
        return readLength;
    }

    @Override
    public long length() {
        return buffer.limit();
    }

    @Override public boolean seek(long offset) {
        // An offset equal to the limit is refused, so seeking to the very end fails.
        if (offset < buffer.limit()) {
            buffer.position((int) offset);
            return true;
        }
        return false;
    }

    @Override
    public boolean ensureAvailable(int size) {
        return size <= buffer.remaining();
    }

    @Override public long position2() {
        return buffer.position();
    }

    @Override
    public void read(ByteBuffer b) {
        copyRemaining(buffer, b);
    }

    /**
     * Skipping past the limit leaves the position at the limit and returns false.
     */
    @Override public boolean skip(long len) {
        ByteBuffer b = buffer;
        int newPos = (int) (b.position() + len);
        if (newPos <= b.limit()) {
            b.position(newPos);
            return true;
        }
        b.position(b.limit());
        return false;
    }

    @Override
    public String toString() {
        switch (type) {
            // Type 0 pages come from LogRecord.describeOperation for code 2.
            case 0: {
                return (String) LogRecord.opNames.get(2) + "{mft=" + Integer.toHexString(buffer.getInt(44)) + '}';
            }
            case 1: {
                return "{StartOfCheckpointLsn=" + Long.toHexString(buffer.getLong(8)) + '}';
            }
            case 7: {
                ByteBuffer b = buffer;
                return Integer.toHexString(b.get(2) & 0xF) + " " +
                       Integer.toHexString(b.get(12) & 0xFF) + " " +
                       Integer.toHexString(b.get(13) & 0xFF);
            }
            default:
                return super.toString();
        }
    }
}
