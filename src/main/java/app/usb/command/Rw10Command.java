/*
 * Holds the READ(10) and WRITE(10) CDB templates. Variant 1 caps the data length at 10000 and
 * reports error code 0, which BulkMassStorage treats as the out direction.
 */
package app.usb.command;

public final class Rw10Command extends ReadWriteCommand {
	public static final byte[] READ_10_CDB = new byte[10];
	public static final byte[] WRITE_10_CDB;
	static {
		//READ(10) and WRITE(10) opcodes
		READ_10_CDB[0] = 0x28;
		WRITE_10_CDB = new byte[10];
		WRITE_10_CDB[0] = 0x2A;
	}
	public final int variant;

	public Rw10Command(byte[] requestData, byte lun, int length, int variant) {
		super(requestData, lun, length, 0);
		this.variant = variant;
	}

	@Override
	public int getMaxDataLength() {
		switch (variant) {
			case 1: return 10000;
			default: return super.getMaxDataLength();
		}
	}

	@Override
	public int getErrorCode() {
		switch (variant) {
			case 1: return 0;
			default: return super.getErrorCode();
		}
	}
}
