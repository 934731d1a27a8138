/*
 * Defines the REPORT LUNS and MODE SENSE(6) CDBs. transfer gives the total response length read
 * from a response header, using the rule picked by the constructor.
 */
package app.usb.command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ReportLunsCommand extends Command implements Transfer {
	public static final byte[] MODE_SENSE_6_CDB = {0x1A, 0, 0, 0, (byte) 0xc0, 0};
	public static final byte[] REPORT_LUNS_CDB = new byte[12];

	static {
		REPORT_LUNS_CDB[0] = (byte) 0xA0;
		//Allocation length
		REPORT_LUNS_CDB[9] = 8 * 3;
	}

	public final int lengthMode;

	public ReportLunsCommand(byte[] modeSense6Cdb, byte lun, int length) {
		super(modeSense6Cdb, lun, length);
		this.lengthMode = 0;

	}

	public ReportLunsCommand(byte[] requestData, byte lun) {
		super(requestData, lun);
		this.lengthMode = 1;
	}

	@Override
	public int transfer(int index, ByteBuffer buff) {
		switch (lengthMode) {
			default:
				// REPORT LUNS: an 8-byte header plus the big-endian list length, so a length of 16
				// gives 24. duplicate leaves the caller's byte order alone.
				return 8 + buff.duplicate().order(ByteOrder.BIG_ENDIAN).getInt(index);
			case 0:
				// MODE SENSE(6): the first byte counts the bytes after itself, so 0x0B gives 12.
				return 1 + (buff.get(index) & 0xFF);
		}
	}

}
