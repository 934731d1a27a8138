package app.mtp;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Recognises MTP/PTP devices: an interface of class 6 (still image), subclass 1, protocol 1, or
 * a vendor interface that names itself "MTP", with its bulk-in, bulk-out and interrupt endpoints.
 */
public final class MtpDevice {

    public static boolean isMtpInterface(UsbInterface usbInterface) {
        int cls = usbInterface.getInterfaceClass();
        if (cls == UsbConstants.USB_CLASS_STILL_IMAGE) {
            return usbInterface.getInterfaceSubclass() == 1 && usbInterface.getInterfaceProtocol() == 1;
        }
        return cls == UsbConstants.USB_CLASS_VENDOR_SPEC && "MTP".equals(usbInterface.getName());
    }

    /** Whether one of the device's interfaces is an MTP interface. */
    public static boolean isMtp(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (isMtpInterface(device.getInterface(i))) return true;
        }
        return false;
    }

    /** {bulk in, bulk out, interrupt (or null)}, or null without both bulk endpoints. */
    public static UsbEndpoint[] findEndpoints(UsbInterface usbInterface) {
        UsbEndpoint in = null, out = null, interrupt = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                interrupt = endpoint;
            }
        }
        return in == null || out == null ? null : new UsbEndpoint[]{in, out, interrupt};
    }
}
