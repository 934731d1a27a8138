package app.mtp;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.usb2.UsbDeviceSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

/**
 * An opened MTP device: its claimed MTP interface and the session on it. Kept in
 * UsbDeviceSession.openDevices while open; its storages close when it closes (detach).
 */
public final class MtpDeviceProxy extends UsbDeviceSession {
    public final UsbInterface usbInterface;
    public MtpSession session;

    public MtpDeviceProxy(Context context, UsbDevice usbDevice, UsbInterface usbInterface) {
        super(context, usbDevice);
        this.usbInterface = usbInterface;
    }

    /**
     * Opens the device, claims the interface and opens a session; on any failure the device is
     * closed again and false returned.
     */
    @Override
    public final boolean open() {
        if (!super.open()) {
            return false;
        }
        UsbEndpoint[] endpoints = MtpDevice.findEndpoints(usbInterface);
        try {
            if (endpoints == null || !connection.claimInterface(usbInterface, true)) {
                throw new MtpException("Can't claim the MTP interface");
            }
            MtpSession session = new MtpSession(connection, endpoints[0], endpoints[1]);
            session.open(1);
            this.session = session;
            return true;
        } catch (MtpException e) {
            MtpFileSystem.LOG.log(Level.WARNING, "Open MTP device", e);
            close();
            return false;
        }
    }

    /**
     * One file system per storage the device has (a storage id with a zero low half is an empty
     * slot); storages already open are reused. A storage whose access capability is not
     * read-write is read-only, as are all of them when readOnly.
     */
    public final Collection getFileSystems(boolean readOnly) throws MtpException {
        MtpSession session = this.session;
        ArrayList result = new ArrayList();
        for (int storageId : session.getStorageIds()) {
            if ((storageId & 0xFFFF) == 0) {
                continue;
            }
            MtpFileSystem fileSystem = null;
            for (Object open : session.fileSystems) {
                if (((MtpFileSystem) open).info.storageId == storageId) {
                    fileSystem = (MtpFileSystem) open;
                }
            }
            if (fileSystem == null) {
                ObjectInfo info = session.getStorageInfo(storageId);
                fileSystem = new MtpFileSystem(session, info, readOnly || info.buffer.getShort(4) != 0);
                listeners.add(fileSystem);
            }
            result.add(fileSystem);
        }
        return result;
    }

    @Override
    public final synchronized void close() {
        MtpSession session = this.session;
        this.session = null;
        if (session != null && (MtpConfig.flags & MtpConfig.CLOSE_SESSION) != 0) {
            session.close();
        }
        if (connection != null) {
            connection.releaseInterface(usbInterface);
        }
        super.close();
    }
}
