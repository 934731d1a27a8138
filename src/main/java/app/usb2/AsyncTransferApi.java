/*
 * Declares three calls that work on a file descriptor and ByteBuffers: allocStreams,
 * bulkTransferAsync, which can throw AsyncIoException, and bulkTransferAsyncInit.
 */
package app.usb2;

import com.lorsalor.usb.AsyncIoException;

import java.nio.ByteBuffer;

public interface AsyncTransferApi {
    int allocStreams(int fd, int endpoint, ByteBuffer buffer, int size);

    int bulkTransferAsync(int fd, ByteBuffer[] requests, ByteBuffer buffer, ByteBuffer buffer2, int timeout) throws AsyncIoException;

    int bulkTransferAsyncInit(AsyncIoException exception);
}
