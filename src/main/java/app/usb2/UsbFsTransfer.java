package app.usb2;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import app.ntfs.UsbDriver;
import app.tasks.Analytics;
import app.text.ErrorMessages;

import com.lorsalor.usb.UsbFs;

import java.nio.ByteBuffer;

/**
 * Reads bulk endpoints synchronously in one of two ways, chosen by mode. Mode 0 passes the
 * connection's file descriptor and the endpoint address to UsbFs in a single call. Any other mode
 * loops over UsbDeviceConnection.bulkTransfer in chunks of at most depth bytes. Both paths advance
 * the buffer's position by the bytes read and return that count or a negative code. readBuffers
 * chains readBuffer across buffers and stops at the first short or failed one.
 */
public final class UsbFsTransfer extends UsbDriver {
    public final int mode;

    public UsbFsTransfer(UsbDeviceConnection connection, int bufferSize, int mode) {
        super(connection, bufferSize);
        this.mode = mode;
    }

    @Override // app.ntfs.UsbDriver
    public final int readBuffer(ByteBuffer buffer, UsbEndpoint endpoint, int timeout) {
        int result;

        switch (mode) {
            case 0:
                UsbDeviceConnection c = (UsbDeviceConnection) connection;
                int size = buffer.remaining();

                // A direct buffer is passed along with its position. A heap buffer passes its
                // backing array at arrayOffset plus position.
                if (buffer.isDirect()) {
                    result = UsbFs.bulkTransferDirect(c.getFileDescriptor(),
                            endpoint.getAddress(), buffer, buffer.position(), size, timeout);
                } else {
                    result = UsbFs.bulkTransfer(c.getFileDescriptor(), endpoint.getAddress(),
                            buffer.array(), buffer.arrayOffset() + buffer.position(), size, timeout);
                }
                // A full or partial positive read advances the position by that count. Zero or a
                // negative result leaves the position as it was and is returned unchanged.
                if (result == size || (result > 0 && result < size)) {
                    buffer.position(buffer.position() + result);
                } else if (result > size) {
                    buffer.position(buffer.position() + size);

                    Analytics.getInstance().report(new IllegalStateException(ErrorMessages.format(
                            size, result, "Buffer Overflow, expected=", ", received=")));
                }
                break;
            default:
                int bufferEnd = buffer.limit();
                int bufferCurrent = buffer.position();
                int elapsed;

                long startTime = SystemClock.elapsedRealtime();
                // This path reads through buffer.array(), so it needs a heap buffer with a backing
                // array.
                final byte[] tempBuffer = buffer.array();

                while (bufferCurrent < bufferEnd) {
                    // For example, 10000 bytes with depth 4096 are read as chunks of 4096, 4096
                    // and 1808.
                    size = Math.min(bufferEnd - bufferCurrent, depth);

                    int received = ((UsbDeviceConnection) connection).bulkTransfer(endpoint,
                            tempBuffer, bufferCurrent + buffer.arrayOffset(), size, timeout);
                    if (received == -1) {
                        // A failure is reported as -2 once at least timeout milliseconds have
                        // passed since the start, otherwise as -1. Bytes read by earlier chunks
                        // are not added to the position in this case.
                        elapsed = SystemClock.elapsedRealtime() - startTime >= timeout ? -2 : -1;

                        return elapsed;
                    }
                    bufferCurrent += received;
                    // A short chunk means the device sent less, so reading stops there.
                    if (received < size) {
                        break;
                    }
                }
                // The bytes read are the distance from the starting position, and the position
                // then moves to the end of the data.
                result = bufferCurrent - buffer.position();
                buffer.position(bufferCurrent);
                break;
        }
        return result;
    }

    @Override // app.ntfs.UsbDriver
    public final int readBuffers(ByteBuffer[] buffers, UsbEndpoint endpoint, int timeout) {
        int result;

        int totalRead = 0;
        switch (mode) {
            case 0:
                for (ByteBuffer buffer : buffers) {
                    int bytesRead;

                    int size = buffer.remaining();
                    bytesRead = readBuffer(buffer, endpoint, timeout);
                    // A negative result replaces the running total, so bytes already read into
                    // earlier buffers are not counted in the return value.
                    if (bytesRead < 0) {
                        totalRead = bytesRead;
                        break;
                    } else {
                        totalRead += bytesRead;
                        // For example, buffers of 512 and 512 bytes that read 512 and 100 return
                        // 612. If the second read returned -2, the result would be -2.
                        if (size != bytesRead) {
                            break;
                        }
                    }
                }
                result = totalRead;
                break;
            default:
                // This loop applies the same rules as mode 0. Only readBuffer behaves differently
                // between the modes.
                for (ByteBuffer buffer2 : buffers) {
                    int remaining = buffer2.remaining();
                    int read = readBuffer(buffer2, endpoint, timeout);
                    if (read < 0) {
                        totalRead = read;
                        break;
                    } else {
                        totalRead += read;
                        if (remaining != read) {
                            break;
                        }
                    }
                }
                result = totalRead;
                break;
        }
        return result;
    }

    @Override // app.ntfs.UsbDriver
    public final boolean hasBufferedData() {
        // Only mode 0 reports true.
        switch (mode) {
            case 0:
                return true;

            default:
                return false;
        }
    }
}
