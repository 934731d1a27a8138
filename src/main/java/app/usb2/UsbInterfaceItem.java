package app.usb2;

import app.storage.StorageInfo;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * Describes one interface of a USB device as a StorageInfo entry. The name is the device's product
 * name or, failing that, a label for the interface class. The path is the device name plus the
 * interface id in hex. Equality needs the same device and the same interface object or interface
 * class, and the hash uses only the device, so equal items always hash alike.
 */
public final class UsbInterfaceItem implements StorageInfo {
    public final UsbDevice device;
    public final UsbInterface usbInterface;
    /**
     * Maps interface class numbers to display labels. A class with no entry is shown as its
     * decimal number.
     */
    public static final SparseArray classNames = new SparseArray(3);
    /**
     * A device name with any entry in this map raises ClassCastException in getName and toString.
     */
    public static final HashMap reservedNames = new HashMap();

    public UsbInterfaceItem(UsbDevice device, UsbInterface usbInterface) {
        this.device = device;
        this.usbInterface = usbInterface;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj instanceof UsbInterfaceItem) {
            UsbInterfaceItem usbInterfaceItem = (UsbInterfaceItem) obj;
            if (this.device.equals(usbInterfaceItem.device)) {
                UsbInterface usbInterface = usbInterfaceItem.usbInterface;
                UsbInterface usbInterface2 = this.usbInterface;
                if (usbInterface2 == usbInterface) {
                    return true;
                }
                // Otherwise the items count as the same interface when their interface classes
                // match, even if the interface objects differ.
                if (usbInterface2 == null) {
                    return false;
                }
                return usbInterface2.getInterfaceClass() == usbInterface.getInterfaceClass();
            }
        }
        // When the devices differ, or obj is another type, this falls back to Object identity.
        return super.equals(obj);
    }

    @Override // app.storage.StorageInfo
    public final String getName() {
        String productName = this.device.getProductName();
        // A non-empty product name is used as is, and the reserved-name check and class lookup are
        // skipped.
        if (!TextUtils.isEmpty(productName)) {
            return productName;
        }
        String deviceName = this.device.getDeviceName();
        int interfaceClass = this.usbInterface.getInterfaceClass();
        // a stored entry here cannot be used as a name
        if (reservedNames.get(deviceName) != null) {
            throw new ClassCastException();
        }
        String name = (String) classNames.get(interfaceClass);
        return name == null ? Integer.toString(interfaceClass) : name;
    }

    @Override // app.storage.StorageInfo
    public final String getPath() {
        StringBuilder sb = new StringBuilder(this.device.getDeviceName());
        // For example, an interface id of 10 gives a suffix of ":a".
        return sb.append(':').append(Integer.toHexString(this.usbInterface.getId())).toString();
    }

    @Override // app.storage.StorageInfo
    public final String getState() {
        return null;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.device.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        String deviceName = this.device.getDeviceName();
        UsbInterface usbInterface = this.usbInterface;
        int id = usbInterface.getId();
        int interfaceClass = usbInterface.getInterfaceClass();
        StringBuilder sb = new StringBuilder("USB:");
        // Only the last path segment of the device name is kept. For example,
        // "/dev/bus/usb/001/002" with id 0 and unmapped class 8 yields "USB:002:0:8".
        String[] split = deviceName.split("/");
        sb.append(split[split.length - 1]);
        // A negative interface id is shown as "?".
        if (id >= 0) {
            sb.append(':');
            sb.append(id);
        } else {
            sb.append(":?");
        }
        sb.append(':');
        // a stored entry here cannot be used as a name
        if (reservedNames.get(deviceName) != null) {
            throw new ClassCastException();
        }
        String name = (String) classNames.get(interfaceClass);
        return sb.append(name == null ? Integer.toString(interfaceClass) : name).toString();
    }
}
