/*
 * Abstract run of bits placed at a base rounded down to a multiple of 64; subclasses supply size,
 * fill value, bit queries, truncation and byte output, while copy clones through Object.clone and
 * equals compares block, size and fill value.
 */
package app.bits;

import java.nio.ByteBuffer;

public abstract class BitSegment implements Cloneable {
	public final int blockIndex;
	abstract public int cardinality();
	abstract public int getSize();
	abstract public int nextClear(int index);
	public BitSegment(int base) {
		// Only the 64-bit block number is kept, so a base of 130 gives blockIndex 2 and getBase
		// returns 128.
		blockIndex = base >>> 6;
	}
	abstract public int nextSet(int i);
	public final BitSegment copy() {
		try {
			return (BitSegment)clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	public final int getLastIndex() {
		return getBase() + getSize();
	}
	public boolean equals(Object o) {
		if (o instanceof BitSegment) {
			var other = (BitSegment) o;
			return other.blockIndex == blockIndex && other.getSize() == getSize() && other.getFillValue() == getFillValue();
		}
		return false;
	}
	public final int getBase() {
		return blockIndex << 6;
	}
	abstract public Boolean getFillValue();
	abstract public boolean isFullWord();
	abstract public boolean get(int i);
	abstract public int writeTo(int i, ByteBuffer bb);

	abstract public void truncate(int i);
}
