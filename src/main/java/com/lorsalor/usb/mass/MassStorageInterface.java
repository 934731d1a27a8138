/*
 * Base for one USB mass-storage interface: subclasses supply the transport (opening the interface,
 * sending a command with data buffers, reading the max LUN, handling errors), and createDevice
 * uses it to probe a LUN. It sends INQUIRY, builds commandClass by reflection, then for a ready
 * unit sends an empty command, READ CAPACITY and, on subclass 6 interfaces, MODE SENSE for write
 * protection. close runs its body at most once: it notifies listeners, releases the interface and
 * removes it from the device cache by interface id.
 */
package com.lorsalor.usb.mass;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.io.Refreshable;
import app.ntfs.UsbDriver;
import app.usb.command.Command;
import app.usb.command.Command6;
import app.usb.command.CommandFailedException;
import app.usb.command.InquiryData;
import app.usb.command.Lun;
import app.usb.command.ReadCapacity10Data;
import app.usb.command.ReadCapacity16Data;
import app.usb.command.ReportLunsCommand;
import app.usb.command.SenseException;
import app.usb.command.UsbMassDevice;

import app.usb2.UsbException;

import app.logging.Log2;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public abstract class MassStorageInterface implements Refreshable, Closeable {
    public static final byte[] PATTERN_BYTES = {
            0x18, (byte) 0xcb, 0x2d, (byte) 0x8a, 0x19, (byte) 0xff, 0x1b
    };
    /**
     * createDevice builds this through a (byte, InquiryData) constructor, so any class assigned
     * here needs one.
     */
    public static Class<? extends Lun> commandClass = Lun.class;
    public static final ByteBuffer[] EMPTY_BUFFERS = new ByteBuffer[0];
    public final UsbMassDevice context;
    public final UsbInterface usbInterface;
    public final UsbDeviceConnection connection;
    /**
     * close casts each entry to Refreshable; iteration runs over a snapshot, so listeners may
     * unregister while close runs.
     */
    public final CopyOnWriteArrayList closeListeners = new CopyOnWriteArrayList();
    public byte maxLun = -1;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public boolean closed;

    public MassStorageInterface(UsbMassDevice context, UsbInterface usbInterface, UsbDeviceConnection connection) {
        this.context = context;
        this.usbInterface = usbInterface;
        this.connection = connection;
    }

    public boolean isOpen() {
        return !closed;
    }

    public final int readAlternateSetting() {
        final byte[] b = new byte[1];
        final int interfaceId = usbInterface.getId();
        // Standard GET_INTERFACE request (0x81 = device-to-host, interface recipient; request 10)
        // with a 250 ms timeout; a negative status is returned as is, otherwise the alternate
        // setting as 0 to 255.
        final int status = connection.controlTransfer(0x81, 10, 0, interfaceId, b, b.length, 250);
        return status < 0 ? status : b[0] & 0xff;
    }

    public final ByteBuffer allocateBuffer(int size) {
        return useDirectBuffers() ?
                ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
    }

    @Override
    public final void close() {
        if (isOpen()) {
            // Set before listeners run, so a listener whose refresh calls back into close or
            // refresh finds the interface closed and returns at once.
            closed = true;
            for (Object closeListener : closeListeners) {
                ((Refreshable) closeListener).refresh();
            }
            releaseInterface();
            final int id = usbInterface.getId();
            context.cache.remove(Integer.valueOf(id));
        }
    }

    @Override
    public final void refresh() {
        close();
    }

    public final synchronized InquiryData receiveData(Command6 command) throws CommandFailedException, UsbException {
        InquiryData data = new InquiryData(useDirectBuffers());
        transferBuffer(command, data.data);
        return data;
    }

    public void releaseInterface() {
        connection.releaseInterface(usbInterface);
    }

    public final void transferBuffer(Command command, ByteBuffer buffer) throws CommandFailedException, UsbException {
        buffer.mark();
        transferBuffers(command, new ByteBuffer[]{buffer}, 3);
    }

    /**
     * Chooses heap or direct buffers for allocateBuffer and for the reply objects built in
     * receiveData and createDevice.
     */
    public abstract boolean useDirectBuffers();

    public final synchronized Lun createDevice(final byte lun) throws CommandFailedException, UsbException {
        final boolean direct = useDirectBuffers();
        Command6 command = new Command6(Command6.INQUIRY_CDB, lun, 0);
        command.tag = 0x24;
        InquiryData data;
        try {
            data = receiveData(command);
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException during the inquiry is handed to the subclass as code 2,
            // and no device is made.
            handleError(2);
            return null;
        }
        Lun lunDevice;
        try {
            lunDevice = (Lun) commandClass.getConstructor(byte.class, InquiryData.class).newInstance(lun,
                    data);
        } catch (Exception e) {
            Log2.logThrowable(Level.WARNING, "Mass", "Create failed", e);
            return null;
        }

        try {
            // A unit reporting an invalid request is returned at once, without capacity queries.
            if (lunDevice.isInvalidRequest()) {
                return lunDevice;
            }
            if (!lunDevice.isReady()) {
                return null;
            }

            // Empty six-byte command without data
            transferBuffers(new Command6(new byte[6], lun, 4),
                    EMPTY_BUFFERS, 1);

            final ReadCapacity10Data readCapacity10Data = new ReadCapacity10Data(direct);
            Command rc10 = new Command6(Command6.READ_CAPACITY_CDB, lun, 1);
            rc10.tag = 0x08;
            transferBuffer(rc10, readCapacity10Data.data);
            // An all-ones block count means the capacity doesn't fit the 10-byte reply, so READ
            // CAPACITY (16) is sent instead.
            if (readCapacity10Data.getBlockCount() != 0xff_ff_ff_ffL) {
                lunDevice.apply(readCapacity10Data);
            } else {
                final ReadCapacity16Data readCapacity16Data = new ReadCapacity16Data(direct);
                rc10 = new Command6(Command6.READ_CAPACITY16_CDB, lun, 2);
                rc10.tag = 0x20;
                transferBuffer(rc10, readCapacity16Data.data);
                lunDevice.apply(readCapacity16Data);
            }

            // Only subclass 6 interfaces (SCSI transparent command set) go on to the mode-sense
            // query.
            if (usbInterface.getInterfaceSubclass() != 0x6) {
                return lunDevice;
            }
        } catch (SenseException e2) {
            throw e2;
        } catch (CommandFailedException e3) {
            Log2.log(Level.FINE, "Mass", "Inquiry Failed");
            final ByteBuffer buffer = UsbDriver.allocateBuffer(36, useDirectBuffers());
            // Resends the original inquiry twice into a fresh 36-byte buffer, rewinding each time
            // and ignoring failures, then rethrows the first error.
            for (int i = 0; i < 2; i++) {
                try {
                    buffer.rewind();
                    transferBuffer(command, buffer);
                } catch (CommandFailedException ignored) {
                }
            }
            throw e3;
        }
        // The mode-sense reply gives the write-protect flag. A failure here is ignored, so the
        // device is still returned.
        try {
            ByteBuffer readerBuffer = allocateBuffer(192);
            Command modeSense = new ReportLunsCommand(ReportLunsCommand.MODE_SENSE_6_CDB, lun, 500);
            // Page code 0x3f in CDB byte 2 asks for all mode pages.
            modeSense.buffer.put(2, (byte) 0x3f);
            modeSense.tag = 0xc0;
            transferBuffer(modeSense, readerBuffer);
            // Byte 2 of the mode parameter header holds the write-protect bit.
            lunDevice.setFlagged((readerBuffer.get(2) & 0x80) != 0);
        } catch (CommandFailedException ignored) {
        }
        return lunDevice;
    }

    public abstract int openInterface();

    public abstract int getMaxPacketSize();

    public abstract byte readMaxLun() throws IOException;

    /**
     * Sends the command with the given data buffers; transferBuffer passes a one-element array,
     * and createDevice an empty one for its data-less command.
     */
    public abstract void transferBuffers(Command command, ByteBuffer[] buffers, int i) throws CommandFailedException, UsbException;

    public abstract void handleError(int result) throws UsbException;
}
