/*
 * Builds a static table of vendor/product ids from the default shared preferences, which
 * UsbMassStorage.readMaxLun checks before sending GET MAX LUN. It also detects devices that expose
 * a USB Attached SCSI interface. Each session keeps a cache map, which close empties after the
 * superclass session closes.
 */
package app.usb.command;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.preference.PreferenceManager;

import app.usb2.UsbDeviceSession;

import java.util.HashMap;

public final class UsbMassDevice extends UsbDeviceSession {
    public final HashMap cache = new HashMap<>();
    public static int[] noMaxLunList;

    public UsbMassDevice(Context context, UsbDevice device) {
        super(context, device);
        // The table is static, so only the first construction reads the preference; later changes
        // to it are not picked up.
        if (null == noMaxLunList) {
            // Hex vendor/product ids of devices that get no GET MAX LUN request
            String noMaxLunInfo = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("noMaxLunInfo", "1fab1038|cd12ef18");
            String[] idStrings = noMaxLunInfo.split("\\|");
            noMaxLunList = new int[ idStrings.length];
            for (int i = 0; i < idStrings.length; i++) {
                try {
                    // Parsing as long and then casting keeps all 32 bits, so an id such as
                    // ffff0001 becomes a negative int instead of failing to parse. An id that
                    // fails to parse leaves its slot at 0.
                    noMaxLunList[i] = (int) Long.parseLong(idStrings[i], 16);
                } catch (NumberFormatException ex) {
                    // Skip broken ids
                }
            }
        }
    }
    public static boolean isUasDevice(UsbDevice device) {
        // Before Android P this returns false without looking at the interfaces; from P on, the
        // first interface with protocol 98 makes it true.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P)
            return false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Protocol 0x62 is USB Attached SCSI
            if (usbInterface.getInterfaceProtocol()==98) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final synchronized void close() {
        super.close();
        cache.clear();
    }

}
