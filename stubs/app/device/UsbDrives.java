package app.device;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for plugging a USB flash drive in: builds the UsbDevice of a bulk-only mass-storage
 * drive (interface class 8, subclass 6 SCSI, protocol 0x50; bulk IN 0x81 and OUT 0x02, 512-byte
 * packets) that serves a disk-image file, and attaches it to the UsbManager, without permission
 * yet. Needs the shadows {@link ShadowMassStorageConnection} and {@link ShadowUsbPermission}.
 */
public final class UsbDrives {
    private static final HashMap<String, MassStorageDrive> drives = new HashMap<>();
    private static int next = 2;

    private UsbDrives() {
    }

    public static synchronized MassStorageDrive find(String deviceName) {
        return drives.get(deviceName);
    }

    /**
     * Attaches a drive serving the image and returns its device.
     */
    public static UsbDevice attach(Context context, File image, boolean writeProtected)
            throws IOException {
        MassStorageDrive drive = new MassStorageDrive(image, writeProtected);
        String name;
        synchronized (UsbDrives.class) {
            name = "/dev/bus/usb/001/" + String.format("%03d", next++);
            drives.put(name, drive);
        }
        UsbInterface usbInterface = new UsbInterface(0, 0, "Mass Storage",
                UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(MassStorageDrive.IN_ENDPOINT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(MassStorageDrive.OUT_ENDPOINT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "Default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return plug(context, name, 0x1d6b, 0x0104, "Disk image " + image.getName(),
                "STANDIN" + name.substring(name.length() - 3), configuration);
    }

    /** Builds the UsbDevice with the one configuration and attaches it to the UsbManager. */
    static UsbDevice plug(Context context, String name, int vendorId, int productId, String product,
            final String serial, UsbConfiguration configuration) {
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Standin",
                product, "1.00", new UsbConfiguration[]{configuration},
                serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /**
     * Gives the installed app the signing certificate (DER bytes) that the package manager
     * reports; the USB code reads it when it opens a drive.
     */
    public static void installSigningCertificate(Context context, byte[] certificate) {
        ShadowPackageManager packageManager = Shadow.extract(context.getPackageManager());
        PackageInfo info = packageManager.getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature(certificate)};
    }

    /**
     * Unplugs every drive.
     */
    public static synchronized void detachAll(Context context) throws IOException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : new java.util.ArrayList<>(manager.getDeviceList().values())) {
            ((ShadowUsbManager) Shadow.extract(manager)).removeUsbDevice(device);
        }
        for (MassStorageDrive drive : drives.values()) {
            drive.close();
        }
        drives.clear();
    }
}
