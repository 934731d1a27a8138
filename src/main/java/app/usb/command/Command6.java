/*
 * Command subclass built from fixed command templates, whose variant number changes behavior.
 * Variant 4 reports Integer.MIN_VALUE as its error code and 5000 as its maximum data length.
 * Variant 3 makes execute throw without any transfer, and any other variant keeps the base
 * behavior. The static block builds the shared inquiry, read-capacity and request-sense templates
 * once, when the class loads.
 */
package app.usb.command;

import app.usb2.UsbException;

public final class Command6 extends Command {
    public static final byte[] REQUEST_SENSE_CDB;
    public static final byte[] READ_CAPACITY16_CDB;
    public static final byte[] READ_CAPACITY_CDB;
    public static final byte[] INQUIRY_CDB;
    /**
     * Selects the overrides below; only 3 and 4 get special treatment.
     */
    public final int variant;

    static {
        byte[] inquiry = new byte[6];
        inquiry[0] = 18;
        // Byte 4 is 36, the same size as the buffer that InquiryData allocates.
        inquiry[4] = 36;
        INQUIRY_CDB = inquiry;
        byte[] readCapacity = new byte[12];
        readCapacity[0] = 37;
        READ_CAPACITY_CDB = readCapacity;
        byte[] readCapacity16 = new byte[16];
        readCapacity16[0] = -98;
        readCapacity16[1] = 16;
        readCapacity16[13] = (byte) 32;
        READ_CAPACITY16_CDB = readCapacity16;
        REQUEST_SENSE_CDB = new byte[]{3, 0, 0, 0, 18, 0};
    }

    public Command6(byte[] cmd, byte lun, int variant) {
        super(cmd, lun);
        this.variant = variant;
    }

    @Override
    public int getErrorCode() {
        switch (this.variant) {
            case 4:
                return Integer.MIN_VALUE;
            default:
                return super.getErrorCode();
        }
    }

    @Override
    public int getMaxDataLength() {
        switch (this.variant) {
            case 4:
                return 5000;
            default:
                return super.getMaxDataLength();
        }
    }

    @Override
    public void execute(UsbMassStorage massStorage) throws CommandFailedException, UsbException {
        switch (this.variant) {
            case 3:
                // No transfer is attempted here; Command.execute itself builds its sense command
                // with variant 3.
                throw new CommandFailedException("Command Failed", this, 3);
            default:
                super.execute(massStorage);
        }
    }
}
