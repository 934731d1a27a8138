/*
 * Decodes an 8-byte capacity buffer: an unsigned block count from bytes 0 to 3 and a block size
 * from bytes 4 to 7.
 */
package app.usb.command;

import app.ntfs.UsbDriver;

import java.nio.ByteBuffer;

public final class ReadCapacity10Data implements BlockInfo {
	public final ByteBuffer data;
	
	public ReadCapacity10Data(boolean direct) {
		this.data = UsbDriver.allocateBuffer(8, direct);
	}

	@Override
	public long getBlockCount() {
		// The mask reads the int as unsigned, so 0xFFFFFFFF gives 4294967295 instead of -1.
		return 0xFFFF_FFFFL & data.getInt(0);
	}

	@Override
	public int getBlockSize() {
		return data.getInt(4);
	}

	@Override
	public boolean equals(Object o) {
        // Equality compares the decoded count and size, not the buffer objects themselves.
        return (o instanceof ReadCapacity10Data)
                && ((ReadCapacity10Data) o).getBlockSize() == getBlockSize()
                && ((ReadCapacity10Data) o).getBlockCount() == getBlockCount();
    }

}
