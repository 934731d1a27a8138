/*
 * Decodes a 32-byte capacity buffer: an 8-byte block count at offset 0 and a 4-byte block size at
 * offset 8.
 */
package app.usb.command;

import app.ntfs.UsbDriver;

import java.nio.ByteBuffer;

public final class ReadCapacity16Data implements BlockInfo {
	public final ByteBuffer data;
	
	public ReadCapacity16Data(boolean direct) {
		this.data = UsbDriver.allocateBuffer(32, direct);
	}

	@Override
	public long getBlockCount() {
		return data.getLong(0);
	}

	@Override
	public int getBlockSize() {
		return data.getInt(8);
	}

	@Override
	public boolean equals(Object o) {
        // Equality compares the decoded count and size, not the buffer objects themselves.
        return (o instanceof ReadCapacity16Data)
                && ((ReadCapacity16Data) o).getBlockSize() == getBlockSize()
                && ((ReadCapacity16Data) o).getBlockCount() == getBlockCount();
    }

}
