package app.device;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.File;
import java.util.HashMap;

/**
 * Stand-in for plugging in a phone or camera that speaks MTP: builds the UsbDevice of an MTP
 * device (interface class 6 still image, subclass 1, protocol 1; bulk IN 0x81, bulk OUT 0x01,
 * interrupt IN 0x82) whose one storage is a folder of this machine, and attaches it to the
 * UsbManager, without permission yet. Needs the shadows {@link ShadowMassStorageConnection} and
 * {@link ShadowUsbPermission}.
 */
public final class MtpDevices {
    private static final HashMap<String, MtpResponder> devices = new HashMap<>();
    private static int next = 2;

    private MtpDevices() {
    }

    public static synchronized MtpResponder find(String deviceName) {
        return devices.get(deviceName);
    }

    /** Attaches an MTP device serving the folder and returns it. */
    public static UsbDevice attach(Context context, File folder) {
        MtpResponder responder = new MtpResponder(folder);
        String name;
        synchronized (MtpDevices.class) {
            name = "/dev/bus/usb/002/" + String.format("%03d", next++);
            devices.put(name, responder);
        }
        UsbInterface usbInterface = new UsbInterface(0, 0, "MTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(MtpResponder.IN_ENDPOINT, UsbConstants.USB_ENDPOINT_XFER_BULK, MtpResponder.PACKET, 0),
                new UsbEndpoint(MtpResponder.OUT_ENDPOINT, UsbConstants.USB_ENDPOINT_XFER_BULK, MtpResponder.PACKET, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 6)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MTP", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return UsbDrives.plug(context, name, 0x18d1, 0x4ee1, "MTP device " + folder.getName(),
                "MTPSTANDIN" + name.substring(name.length() - 3), configuration);
    }
}
