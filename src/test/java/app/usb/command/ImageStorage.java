package app.usb.command;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.lorsalor.usb.mass.MassStorageInterface;

import java.nio.ByteBuffer;

import app.device.MassStorageDrive;
import app.device.UsbDrives;
import app.usb2.UsbDeviceSession;
import app.usb2.UsbException;
import ntfs.log.LogPage;

/**
 * Test-scope mass storage that begins BEHIND the bulk-only transport. UsbMassStorage writes a
 * value derived from the app's signing certificate into the signature of every command block it
 * sends: a tamper check that stays in force, so with the project's certificate a drive (and the
 * stand-in {@link MassStorageDrive}) refuses every command. Tests and tries of the code behind the
 * check (Lun, LunChannel, DeviceScanner, PartitionParser, StorageCallable, the file systems) begin
 * here instead: each SCSI command the app builds (the Command's CDB, its data buffers, direction
 * and length, as MassStorageInterface and LunChannel pass them) goes straight to the drive's
 * command set ({@link MassStorageDrive#execute}). A failed command fetches its sense as
 * Command.execute does and ends in a SenseException.
 */
public final class ImageStorage extends MassStorageInterface {
    public final MassStorageDrive drive;

    public ImageStorage(UsbMassDevice device, UsbInterface usbInterface, MassStorageDrive drive) {
        super(device, usbInterface, device.connection);
        this.drive = drive;
    }

    /**
     * Opens an attached stand-in drive behind the check: its UsbMassDevice goes into
     * UsbDeviceSession.openDevices with this storage in its cache under the interface id, where
     * the app's TaskRunnable (kind 1) finds and reuses it instead of creating UsbMassStorage.
     */
    public static ImageStorage preOpen(Context context, UsbDevice device) {
        UsbMassDevice massDevice = new UsbMassDevice(context, device);
        if (!massDevice.open()) {
            throw new IllegalStateException("cannot open " + device.getDeviceName());
        }
        ImageStorage storage = new ImageStorage(massDevice, device.getInterface(0),
                UsbDrives.find(device.getDeviceName()));
        massDevice.listeners.add(storage);
        massDevice.cache.put(storage.usbInterface.getId(), storage);
        UsbDeviceSession.openDevices.put(device, massDevice);
        return storage;
    }

    @Override
    public boolean useDirectBuffers() {
        return false;
    }

    @Override
    public int openInterface() {
        return context.isOpen() ? 0 : -4;
    }

    @Override
    public int getMaxPacketSize() {
        return usbInterface.getEndpoint(0).getMaxPacketSize();
    }

    @Override
    public byte readMaxLun() {
        byte[] max = new byte[1];
        // GET MAX LUN, class request to the interface
        return connection.controlTransfer(0xA1, 0xFE, 0, usbInterface.getId(), max, 1, 5000) == 1 ? max[0] : 0;
    }

    @Override
    public void transferBuffers(Command command, ByteBuffer[] buffers, int attempts)
            throws CommandFailedException, UsbException {
        int length = 0;
        for (ByteBuffer buffer : buffers) {
            length += buffer.remaining();
        }
        // The direction as the command block's flags byte carries it: 0x80 is data in.
        boolean in = (byte) command.getErrorCode() == (byte) 0x80;
        byte[] cdb = new byte[command.buffer.capacity()];
        command.buffer.clear();
        command.buffer.get(cdb);
        byte[] data = new byte[length];
        int at = 0;
        for (ByteBuffer buffer : buffers) {
            int n = in ? 0 : buffer.remaining();
            buffer.get(data, at, n);
            at += n;
        }
        int moved = drive.execute(cdb, data, in);
        if (moved < 0) {
            for (ByteBuffer buffer : buffers) {
                buffer.reset();
            }
            // CHECK CONDITION: as Command.execute, REQUEST SENSE (variant 3 fails without it)
            if (command instanceof Command6 && ((Command6) command).variant == 3) {
                throw new CommandFailedException("Command Failed", command, 3);
            }
            ByteBuffer sense = ByteBuffer.allocate(18);
            try {
                transferBuffer(new Command6(Command6.REQUEST_SENSE_CDB, command.lun, 3), sense);
            } catch (CommandFailedException e) {
                throw new CommandFailedException("Command Failed", command, 3);
            }
            throw new SenseException(new LogPage(sense, 7, false), command);
        }
        at = 0;
        for (ByteBuffer buffer : buffers) {
            int n = in ? Math.min(buffer.remaining(), moved - at) : 0;
            buffer.put(data, at, n);
            at += n;
        }
        // As UsbMassStorage: only a Transfer command may move less than asked.
        if (moved != length && !(command instanceof Transfer)) {
            throw new CommandFailedException("Command Failed (" + command + ") underrun", command, 2);
        }
    }

    @Override
    public void handleError(int result) {
        // No transport to reset behind the bulk-only layer.
    }
}
