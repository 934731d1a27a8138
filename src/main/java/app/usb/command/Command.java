/*
 * Base for commands sent to a mass-storage device. It wraps the caller's command bytes in a
 * big-endian ByteBuffer and carries the target LUN, a tag, flags and a block length that defaults
 * to 5000. Subclasses override getMaxDataLength and getErrorCode and may replace execute. The
 * default execute sends a request-sense command for the same LUN into an 18-byte buffer and then
 * throws.
 */
package app.usb.command;

import app.ntfs.UsbDriver;
import app.usb2.UsbException;
import ntfs.log.LogPage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Command {
    /**
     * ByteBuffer.wrap shares the given array, so absolute puts through buffer, such as those in
     * ReadWriteCommand, also change the caller's cmd array.
     */
    public final ByteBuffer buffer;
    public final byte lun;
    public int tag;
    public int flags;

    public Command(byte[] cmd, byte lun) {
        this(cmd, lun, 5000);
    }

    public Command(byte[] cmd, byte lun, int blockLength) {
        this.buffer = ByteBuffer.wrap(cmd);
        // Big-endian order makes putShort, putInt and putLong on buffer store the most significant
        // byte first.
        this.buffer.order(ByteOrder.BIG_ENDIAN);
        this.lun = lun;
        this.blockLength = blockLength;
    }

    public final int blockLength;

    public int getMaxDataLength() {
        return 250;
    }

    public int getErrorCode() {
        return -128;
    }

    // Fetches the sense data for this command and always ends with an exception
    public void execute(UsbMassStorage massStorage) throws CommandFailedException, UsbException {
        // The 18 bytes match byte 4 of REQUEST_SENSE_CDB and the tag set below.
        ByteBuffer buffer = UsbDriver.allocateBuffer(18, massStorage.transport.hasBufferedData());
        LogPage sensePage = new LogPage(buffer, 7, false);
        try {
            Command6 command6 = new Command6(
                    Command6.REQUEST_SENSE_CDB,
                    this.lun,
                    3);
            command6.setTag(18);
            massStorage.transferBuffer(command6, buffer);
        } catch (CommandFailedException unused) {
            // A failed sense transfer is reported against this command, not the sense command,
            // with code 3.
            throw new CommandFailedException("Command Failed", this, 3);
        }
        // Reached after a successful transfer; sensePage was created over the same buffer that the
        // transfer filled.
        throw new SenseException(sensePage, this);
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        final String simpleName = this.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder();
        // Example: Rw10Command prints as Rw10. Command6 does not end in Command, so it prints its
        // full name, app.usb.command.Command6.
        if (simpleName.endsWith("Command")) {
            sb.append(simpleName.substring(0, simpleName.length() - "Command".length()));
        } else {
            sb.append(getClass().getName());
        }
        // The mask keeps the first byte unsigned, so a value of -98 prints as 9e instead of
        // ffffff9e.
        sb.append(": ").append(Integer.toHexString(this.buffer.get(0) & 0xFF));
        return sb.toString();
    }
}
