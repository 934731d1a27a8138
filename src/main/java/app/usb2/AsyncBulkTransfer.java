/*
 * Reads USB bulk endpoints through queued UsbRequest objects instead of blocking calls. A read
 * that fits within depth bytes goes through one request. A larger read is cut into depth-sized
 * slices of the caller's buffer, and all of them are queued before the code waits for them in
 * order. Finished requests go back into a per-endpoint pool for reuse, and reset closes every
 * pool. Errors come back as negative codes or UsbException: -1 means nothing was read, -2 a
 * timeout, -3 an endpoint with no pool, -100 a queue failure, and -101 a request that completed
 * out of order.
 */
package app.usb2;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import app.ntfs.UsbDriver;

import com.lorsalor.photo.libraw.LibRawHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.TimeoutException;

public final class AsyncBulkTransfer extends UsbDriver {
    /**
     * Pools of idle UsbRequest objects, indexed by endpoint number. A null slot means that
     * endpoint cannot be used.
     */
    public final ArrayDeque[] requestQueues;

    public AsyncBulkTransfer(UsbDeviceConnection usbDeviceConnection, int bufferSize, UsbEndpoint... usbEndpointArr) {
        super(usbDeviceConnection, UsbDriver.chooseBufferSize(bufferSize, usbEndpointArr));
        int maxEndpoint = 0;
        for (UsbEndpoint usbEndpoint : usbEndpointArr) {
            maxEndpoint = Math.max(usbEndpoint.getEndpointNumber(), maxEndpoint);
        }
        // The array is sized by the largest endpoint number, so a slot exists for every endpoint
        // passed in. For example, endpoints 1 and 2 give a length of 3, and only slots 1 and 2 get
        // a deque.
        ArrayDeque[] arrayDequeArr = new ArrayDeque[maxEndpoint + 1];
        this.requestQueues = arrayDequeArr;
        for (UsbEndpoint usbEndpoint2 : usbEndpointArr) {
            arrayDequeArr[usbEndpoint2.getEndpointNumber()] = new ArrayDeque();
        }
    }

    @Override // app.ntfs.UsbDriver
    public final int readBuffer(ByteBuffer byteBuffer, UsbEndpoint usbEndpoint, int timeout) throws UsbException {
        int remaining = byteBuffer.remaining();
        // A read that fits in one request skips the slicing path.
        if (remaining <= this.depth) {
            return bulkTransferSingle(byteBuffer, usbEndpoint, timeout);
        }
        // The slices share content with byteBuffer but keep their own positions, so the data lands
        // in byteBuffer while its position does not move. The code below moves it by hand.
        int bulkTransferMulti = bulkTransferMulti(splitBuffer(byteBuffer), usbEndpoint, timeout);
        if (bulkTransferMulti != remaining) {
            if (bulkTransferMulti > 0) {
                // limit minus remaining is the original position, so a partial read of 5000 bytes
                // from position 0 moves the position to 5000. A negative code leaves the position
                // alone.
                byteBuffer.position((byteBuffer.limit() - remaining) + bulkTransferMulti);
            }
            return bulkTransferMulti;
        }
        byteBuffer.position(byteBuffer.limit());
        return remaining;
    }

    @Override // app.ntfs.UsbDriver
    public final int readBuffers(ByteBuffer[] byteBufferArr, UsbEndpoint usbEndpoint, int timeout) throws UsbException {
        int depth = this.depth;
        for (ByteBuffer byteBuffer : byteBufferArr) {
            // If any buffer is larger than depth, every buffer is handled one at a time, and only
            // the oversized ones are sliced. Otherwise the buffers all go to bulkTransferMulti
            // together, one request each.
            if (byteBuffer.remaining() > depth) {
                int total = 0;
                for (ByteBuffer byteBuffer2 : byteBufferArr) {
                    int remaining = byteBuffer2.remaining();
                    int transferred;
                    if (remaining > depth) {
                        ByteBuffer[] slices = splitBuffer(byteBuffer2);
                        transferred = bulkTransferMulti(slices, usbEndpoint, timeout);
                        if (transferred > 0) {
                            for (ByteBuffer slice : slices) {
                                // Each slice starts at position 0, so its position equals the
                                // bytes it received.
                                total += slice.position();
                            }
                            // The original buffer's position has to be advanced separately,
                            // because the slices did not move it.
                            byteBuffer2.position(byteBuffer2.position() + transferred);
                        }
                    } else {
                        transferred = bulkTransferSingle(byteBuffer2, usbEndpoint, timeout);
                        if (transferred > 0) {
                            total += transferred;
                        }
                    }
                    if (remaining != transferred) {
                        // A short or failed buffer stops the loop. The byte count so far is
                        // returned if it is non-zero, otherwise the error code or 0 from this
                        // buffer.
                        return total != 0 ? total : transferred;
                    }
                }
                return total;
            }
        }
        return bulkTransferMulti(byteBufferArr, usbEndpoint, timeout);
    }

    @Override // app.ntfs.UsbDriver
    public final void reset() {
        int i = 0;
        while (true) {
            ArrayDeque[] arrayDequeArr = this.requestQueues;
            if (i >= arrayDequeArr.length) {
                return;
            }
            ArrayDeque queue = arrayDequeArr[i];
            // The slot is nulled before its requests are closed. After reset, submitRequest throws
            // -3 for every endpoint, and completed requests are closed instead of pooled.
            arrayDequeArr[i] = null;
            if (queue != null) {
                while (true) {
                    UsbRequest request = (UsbRequest) queue.pollFirst();
                    if (request == null) {
                        break;
                    }
                    request.close();
                }
            }
            i++;
        }
    }

    /**
     * Each request handed back while draining is closed, including the cancelled one, so a
     * cancelled request is never reused. Exceptions while draining are ignored.
     */
    public final void cancelRequest(UsbRequest usbRequest) {
        usbRequest.cancel();
        try {
            UsbRequest completed;
            // drain finished requests until the cancelled one comes back
            do {
                completed = LibRawHelpers.waitForRequest((UsbDeviceConnection) this.connection);
                if (completed == null) {
                    return;
                }
                completed.close();
            } while (completed != usbRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Splits position..limit into ceil(remaining / depth) slices. For example, 10000 bytes with
     * depth 4096 gives (10000 + 4095) / 4096 = 3 slices of 4096, 4096 and 1808 bytes. Zero
     * remaining gives an empty array.
     */
    public final ByteBuffer[] splitBuffer(ByteBuffer byteBuffer) {
        int position = byteBuffer.position();
        int limit = byteBuffer.limit();
        int i = this.depth;
        ByteBuffer[] byteBufferArr = new ByteBuffer[(((limit - position) + i) - 1) / i];
        int end = position;
        int index = 0;
        while (end < limit) {
            end = Math.min(end + i, limit);
            // The limit and position are moved temporarily to cut each slice. Once the loop ends,
            // the limit is back at the original limit, and the position is restored after the
            // loop.
            byteBuffer.limit(end);
            byteBufferArr[index] = byteBuffer.slice();
            byteBuffer.position(end);
            index++;
        }
        byteBuffer.position(position);
        return byteBufferArr;
    }

    public final UsbRequest submitRequest(UsbEndpoint usbEndpoint, ByteBuffer byteBuffer) throws UsbException {
        UsbRequest usbRequest2;
        // Only endpoints passed to the constructor have a pool. Any other endpoint, or any
        // endpoint after reset, gets UsbException(-3).
        ArrayDeque arrayDeque = this.requestQueues[usbEndpoint.getEndpointNumber()];
        if (arrayDeque != null) {
            UsbRequest usbRequest3 = (UsbRequest) arrayDeque.pollFirst();
            if (usbRequest3 == null) {
                try {
                    // A request is created only when the pool is empty. Only a new request is
                    // initialized, because a pooled one was already initialized for this endpoint.
                    usbRequest2 = (UsbRequest) UsbRequest.class.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                usbRequest2 = usbRequest3;
            }
            if (usbRequest3 == null && !usbRequest2.initialize((UsbDeviceConnection) this.connection, usbEndpoint)) {
                usbRequest2.close();
                throw new UsbException(-1);
            } else {
                // The start position is stored on the request, so that on completion the bytes
                // read are the buffer's position minus this value.
                usbRequest2.setClientData(Integer.valueOf(byteBuffer.position()));
                if (usbRequest2.queue(byteBuffer)) {
                    return usbRequest2;
                }
                usbRequest2.close();
                throw new UsbException(-100);
            }
        } else {
            throw new UsbException(-3);
        }
    }

    public final int bulkTransferSingle(ByteBuffer byteBuffer, UsbEndpoint usbEndpoint, int timeout) throws UsbException {
        UsbRequest submitRequest = submitRequest(usbEndpoint, byteBuffer);
        try {
            UsbRequest requestWait = ((UsbDeviceConnection) this.connection).requestWait(timeout);
            // The connection hands back whichever request finished. Any request other than the one
            // just queued is treated as a failure, and ours is cancelled.
            if (submitRequest != requestWait) {
                cancelRequest(submitRequest);
                throw new UsbException(-101);
            }
            // The request goes back to its endpoint's pool. If reset has cleared that pool, the
            // request is closed instead.
            ArrayDeque arrayDeque = this.requestQueues[requestWait.getEndpoint().getEndpointNumber()];
            if (arrayDeque == null) {
                requestWait.close();
            } else {
                arrayDeque.add(requestWait);
            }
            int position = byteBuffer.position() - ((Integer) submitRequest.getClientData()).intValue();
            // Zero bytes read into a buffer that still has room returns -1. Zero bytes for an
            // empty buffer returns 0.
            return (position != 0 || !byteBuffer.hasRemaining()) ? position : -1;
        } catch (TimeoutException unused) {
            cancelRequest(submitRequest);
            return -2;
        }
    }

    public final int bulkTransferMulti(ByteBuffer[] byteBufferArr, UsbEndpoint usbEndpoint, int timeout) throws UsbException {
        int length = byteBufferArr.length;
        UsbRequest[] usbRequestArr = new UsbRequest[length];
        // All requests are queued before any wait. If one fails to queue, the requests already
        // queued are cancelled and the error is rethrown.
        for (int i = 0; i < length; i++) {
            try {
                usbRequestArr[i] = submitRequest(usbEndpoint, byteBufferArr[i]);
            } catch (Throwable th) {
                for (int j = 0; j < i; j++) {
                    cancelRequest(usbRequestArr[j]);
                }
                throw th;
            }
        }
        int total = 0;
        int index = 0;
        // Completions must arrive in queue order. On a mismatch the index has not moved, so that
        // request and every later one are cancelled.
        while (index < length) {
            try {
                ByteBuffer byteBuffer = byteBufferArr[index];
                UsbRequest usbRequest = usbRequestArr[index];
                UsbRequest requestWait = ((UsbDeviceConnection) this.connection).requestWait(timeout);
                if (usbRequest != requestWait) {
                    throw new UsbException(-101);
                }
                int position = byteBuffer.position();
                total += position - ((Integer) usbRequest.getClientData()).intValue();
                index++;
                ArrayDeque arrayDeque = this.requestQueues[requestWait.getEndpoint().getEndpointNumber()];
                if (arrayDeque == null) {
                    requestWait.close();
                } else {
                    arrayDeque.add(requestWait);
                }
                // A slice that was not filled ends the read. The requests still pending are
                // cancelled after the loop.
                if (byteBuffer.limit() != position) {
                    break;
                }
            } catch (TimeoutException unused) {
                for (; index < length; index++) {
                    cancelRequest(usbRequestArr[index]);
                }
                return -2;
            } catch (Throwable th) {
                for (; index < length; index++) {
                    cancelRequest(usbRequestArr[index]);
                }
                throw th;
            }
        }
        for (; index < length; index++) {
            cancelRequest(usbRequestArr[index]);
        }
        // A total of 0 becomes -1, so the caller sees nothing read as an error code rather than a
        // zero count.
        return total == 0 ? -1 : total;
    }

    @Override // app.ntfs.UsbDriver
    public final boolean hasBufferedData() {
        return true;
    }
}
