/*
 * Wraps one record in a byte buffer whose flags word at offset 12 tells, through FLAG_HAS_TRAILER,
 * whether the last 8 bytes hold a trailer value. setTrailer grows or cuts the buffer to add or
 * drop that slot and records the change in the flags field: 1 when only the value changes, 2 when
 * the buffer is replaced.
 */
package app.ntfs;

import app.io.AbstractSectorFileSystem;

import com.google.android.gms.internal.measurement.H1_2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AbstractRecord implements DirtyNode {

	static final int FLAG_HAS_TRAILER = 1;

	public Comparable sortKey;
	public byte flags;

	public ByteBuffer buffer;

	public AbstractRecord(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public abstract Comparable getKey(H1_2 context);

	/**
	 * Skips 8 bytes from the current position, then writes a data offset, a zero short and a flags
	 * word. Long.MIN_VALUE means no trailer and gives offset 16 and flags 2; any other pos gives
	 * offset 24, flags 3 (FLAG_HAS_TRAILER set) and pos appended.
	 */
	public static void writeHeader(ByteBuffer buffer, long pos) {
		buffer.position(buffer.position() + 8);
		int dataOffset = (pos != Long.MIN_VALUE) ? 24 : 16;
		buffer.putShort((short) dataOffset);
		buffer.putShort((short) 0);
		buffer.putInt((pos != Long.MIN_VALUE) ? 3 : 2);
		if (pos != Long.MIN_VALUE) {
			buffer.putLong(pos);
		}
	}

	@Override
	public final void addFlags(byte flags) {
		this.flags |= flags;
	}

	@Override
	public final void process(UsbDriver processor) {
		processor.connection = buffer;
		processor.depth = 16;
	}

	public final boolean hasFlag(int flag) {
		return (buffer.getInt(12) & flag) == flag;
	}

	public final long getTrailer() {
		if (hasFlag(FLAG_HAS_TRAILER)) {
			return buffer.getLong(buffer.capacity() - 8);
		} else {
			return Long.MIN_VALUE;
		}
	}

	public final void setTrailer(long trailer) {
		if (trailer == Long.MIN_VALUE) {
			if (hasFlag(FLAG_HAS_TRAILER)) {
				buffer.clear();
				buffer.limit(buffer.capacity() - 8);
				buffer = buffer.slice();
				// slice() returns a big-endian view, so little-endian order is restored before the
				// flags and size are rewritten.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				int flags = buffer.getInt(12);
				buffer.putInt(12, (flags & ~FLAG_HAS_TRAILER));
				buffer.putShort(8, (short) buffer.capacity());
				this.flags |= 2;
			}
		} else {
			if (hasFlag(FLAG_HAS_TRAILER)) {
				this.flags |= 1;
			} else {
				ByteBuffer resized = AbstractSectorFileSystem.allocateBuffer(buffer.capacity() + 8, buffer.isDirect());
				buffer.clear();
				resized.put(buffer);
				buffer = resized;
				int flags = buffer.getInt(12);
				buffer.putInt(12, (flags | FLAG_HAS_TRAILER));
				buffer.putShort(8, (short) buffer.capacity());
				this.flags |= 2;
			}
			buffer.putLong(buffer.capacity() - 8, trailer);
		}
	}
}
