/*
 * Holds the READ(16) and WRITE(16) CDB templates. Variant 1 caps the data length at 10000, reports
 * error code 0 and stores tags as non-positive.
 */
package app.usb.command;

public final class Rw16Command extends ReadWriteCommand {
	public static final byte[] READ_16_CDB = new byte[16];
	public static final byte[] WRITE_16_CDB;
	static {
		//READ(16) and WRITE(16) opcodes
		READ_16_CDB[0] = (byte) 0x88;
		WRITE_16_CDB = new byte[16];
		WRITE_16_CDB[0] = (byte) 0x8A;
	}
	public final int variant;

	public Rw16Command(byte[] requestData, byte lun, int length, int variant) {
		super(requestData, lun, length, 1);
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

	@Override
	public void setTag(int tag) {
		switch (variant) {
			case 1:
				// A positive tag is negated, so 5 becomes -5, while 0 and negative tags are kept
				// as they are.
				this.tag = tag > 0 ? -tag : tag;
				break;
			default:
				super.setTag(tag);
				break;
		}
	}
}
