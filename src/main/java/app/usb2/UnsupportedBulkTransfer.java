/*
 * A UsbDriver with no connection and a zero buffer size. Every transfer and endpoint call throws
 * UsbException(-3), the same code AsyncBulkTransfer uses for an endpoint without a request pool,
 * and hasBufferedData reports false.
 */
package app.usb2;

import android.hardware.usb.UsbEndpoint;

import app.ntfs.UsbDriver;

import java.nio.ByteBuffer;

public final class UnsupportedBulkTransfer extends UsbDriver {
    public UnsupportedBulkTransfer() {
        super(null, 0);
    }

    @Override // app.ntfs.UsbDriver
    public final void clearEndpoint(UsbEndpoint usbEndpoint) throws UsbException {
        throw new UsbException(-3);
    }

    @Override // app.ntfs.UsbDriver
    public final boolean hasBufferedData() {
        return false;
    }

    @Override // app.ntfs.UsbDriver
    public final boolean isStalled(UsbEndpoint usbEndpoint) throws UsbException {
        throw new UsbException(-3);
    }

    @Override // app.ntfs.UsbDriver
    public final int readBuffer(ByteBuffer byteBuffer, UsbEndpoint usbEndpoint, int timeout) throws UsbException {
        throw new UsbException(-3);
    }

    @Override // app.ntfs.UsbDriver
    public final int readBuffers(ByteBuffer[] byteBufferArr, UsbEndpoint usbEndpoint, int timeout) throws UsbException {
        throw new UsbException(-3);
    }
}
