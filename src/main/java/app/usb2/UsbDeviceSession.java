package app.usb2;

import app.colors.StorageReceiver;
import app.io.Refreshable;
import app.usb.command.UsbMassDevice;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns one open UsbDeviceConnection for a UsbDevice. open obtains the connection through
 * UsbManager and registers a detach receiver once. close unregisters that receiver, calls refresh
 * on each listener, closes the connection and drops the device from the shared openDevices map.
 * Sessions hash by device.
 */
public abstract class UsbDeviceSession implements Closeable {
    /**
     * Shared across all sessions and keyed by UsbDevice. close removes this session's entry.
     */
    public static final HashMap openDevices = new HashMap();
    public UsbDeviceConnection connection;
    public final Context context;
    public StorageReceiver detachReceiver;
    public final UsbDevice device;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    public UsbDeviceSession(Context context, UsbDevice usbDevice) {
        this.device = usbDevice;
        // An Activity is replaced by its application context, so the stored context and the
        // receiver registration are not bound to one Activity.
        this.context = context instanceof Activity ? context.getApplicationContext() : context;
    }

    public boolean open() {
        Context context = this.context;

        this.connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(
                this.device);
        if (!isOpen()) {
            return false;
        }
        // The null check keeps a second open from registering a second receiver.
        if (this.detachReceiver == null) {
            StorageReceiver r = new StorageReceiver(4, this);
            this.detachReceiver = r;

            context.registerReceiver(r, new IntentFilter(
                    "android.hardware.usb.action.USB_DEVICE_DETACHED"));
        }
        return true;
    }

    @Override // java.io.Closeable
    public synchronized void close() {
        StorageReceiver r = this.detachReceiver;
        if (r != null) {
            this.context.unregisterReceiver(r);
            this.detachReceiver = null;
        }
        // CopyOnWriteArrayList iterates over a snapshot, so listeners can be added or removed
        // during refresh without breaking the loop.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Refreshable) it.next()).refresh();
        }
        this.listeners.clear();
        this.connection.close();
        openDevices.remove(this.device);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj instanceof UsbMassDevice) {
            return this.device.equals(((UsbMassDevice) obj).device);
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.device.hashCode();
    }

    public final boolean isOpen() {
        UsbDeviceConnection usbDeviceConnection = this.connection;
        // A connection whose file descriptor is -1 counts as closed, as does a missing connection.
        return (usbDeviceConnection == null || usbDeviceConnection.getFileDescriptor() == -1) ? false : true;
    }
}
