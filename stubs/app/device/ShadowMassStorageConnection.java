package app.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB host connection to a mass-storage drive (Robolectric shadow of
 * UsbDeviceConnection; register it with @Config(shadows = ...)): bulk and control transfers go to
 * the {@link MassStorageDrive} that {@link UsbDrives} attached under the device's name (or the
 * {@link MtpResponder} that {@link MtpDevices} attached), as the "sync" usbDriver setting sends
 * them (UsbDeviceConnection.bulkTransfer).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowMassStorageConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private boolean closed;

    private UsbTarget drive() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        if (device == null) {
            return null;
        }
        UsbTarget drive = UsbDrives.find(device.getDeviceName());
        return drive != null ? drive : MtpDevices.find(device.getDeviceName());
    }

    @Implementation
    protected int getFileDescriptor() {
        // Any descriptor but -1 counts as open; there is no real file behind the connection.
        return closed ? -1 : 100;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return null;
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbTarget drive = drive();
        if (drive == null || closed) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        return drive.bulkTransfer(endpoint.getAddress(), buffer, offset, length);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        UsbTarget drive = drive();
        if (drive == null || closed) {
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
        return drive.controlTransfer(requestType, request, value, index, buffer, length);
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int offset, int length, int timeout) {
        byte[] part = buffer == null ? null : new byte[Math.max(length, 0)];
        int result = controlTransfer(requestType, request, value, index, part, length, timeout);
        if (part != null && result > 0) {
            System.arraycopy(part, 0, buffer, offset, result);
        }
        return result;
    }
}
