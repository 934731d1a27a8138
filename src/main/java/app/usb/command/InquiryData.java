/*
 * Owns a 36-byte buffer, direct or heap as requested, for a device's inquiry reply; Lun reads its
 * status from the first byte.
 */
package app.usb.command;

import app.ntfs.UsbDriver;

import java.nio.ByteBuffer;

public final class InquiryData {
    public final ByteBuffer data;

    public InquiryData(boolean direct) {
        this.data = UsbDriver.allocateBuffer(36, direct);
    }
}
