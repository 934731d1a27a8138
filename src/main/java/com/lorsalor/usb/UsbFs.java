/*
 * Java side of native USB transfers from the usbfs library: static blocking bulk transfers on a
 * file descriptor from a byte array or a ByteBuffer, and instance methods that implement
 * AsyncTransferApi's asynchronous bulk transfers and stream allocation.
 */
package com.lorsalor.usb;

import app.usb2.AsyncTransferApi;

import java.nio.ByteBuffer;

public class UsbFs implements AsyncTransferApi {
    public static native int bulkTransfer(int fd, int endpoint, byte[] buffer, int offset, int length, int timeoutMillis);
    public static native int bulkTransferDirect(int fd, int endpoint, ByteBuffer buffer, int offset, int length, int timeoutMillis);

    @Override
    public native int bulkTransferAsyncInit(AsyncIoException exception);

    @Override
    public native int bulkTransferAsync(int timeoutMillis, ByteBuffer[] byteBuffers, ByteBuffer byteStatus, ByteBuffer status, int transferBatchSize) throws AsyncIoException;

    @Override
    public native int allocStreams(int fd, int stream, ByteBuffer s, int num_streams);

    static {
        // Runs when the class initializes, before any native method here can be called; if the
        // library can't be loaded, UnsatisfiedLinkError is thrown.
        System.loadLibrary("usbfs");
    }
}
