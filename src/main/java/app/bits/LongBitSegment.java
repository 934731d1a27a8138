/*
 * Segment holding up to 64 explicit bits in one long, where bit k stands for index getBase()+k and
 * width says how many low bits count; queries scan or mask those low bits.
 */
package app.bits;

import java.nio.ByteBuffer;

public final class LongBitSegment extends BitSegment{
	public byte width;
	public long bits;
	public LongBitSegment(int base) {
		super(base);
	}
	public final int cardinality() {
		// A width of 64 skips the mask, since a shift by 64 would wrap to a shift by 0.
		return Long.bitCount(width == 64 ? bits : bits & ((1L << width) - 1));
	}
	public final int nextClear(int i) {
		// The scan starts at i-getBase() and stops at width, returning -1 when no match remains.
		for (int bit = i-getBase(); bit < width; bit++) {
			if ((bits & (1L << bit)) == 0) {
				return getBase() + bit;
			}
		}
		return -1;
	}

	public final int nextSet(int i) {
		for (int bit = i-getBase(); bit < width; bit++) {
			if ((bits & (1L << bit)) != 0) {
				return getBase() + bit;
			}
		}
		return -1;
	}
	public final boolean equals(Object o) {
		if (super.equals(o)) {
			// Once super.equals matched, a full all-zero or all-one word equals any segment with
			// that fill; otherwise the raw bits must match.
			return getFillValue() != null || (o instanceof LongBitSegment other && other.bits == bits);
		}
		return false;
	}
	public final Boolean getFillValue() {
		if (width == 64) {
			if (bits == 0) {
				return false;
			} else if (bits == -1) {
				return true;
			}
		}
		return null;
	}
	public final boolean get(int index) {
		 int offset = index-getBase();
		 return (bits & (1L << offset)) != 0;
	}
	public final boolean isFullWord() {
		return width == 64;
	}
	/**
	 * Writes the bits from beg on, leaving the stored bits as they are. Returns the bits
	 * remaining from beg to width.
	 */
	public final int writeTo(int beg, ByteBuffer buffer) {
		int start = beg-getBase();
		// Bit beg moves to position 0; with width 20 and start 4, bytes go out at bits 4 and 12
		// and 16 is returned.
		long b = bits >>> start;

		for (int bit = start; bit < width && buffer.hasRemaining(); bit += Byte.SIZE) {
			buffer.put((byte) b);
			b >>>= Byte.SIZE;
		}

		return width - start;
	}
	public final void truncate(int len) {

		// A len of 5 gives mask 0x1F; 64 or more gives -1, keeping all bits.
		long mask = (len < 64 ? (1L << len) : 0L) - 1L;

		bits &= mask;

		width = (byte)len;
	}
	public final int getSize() {
		return width;
	}
	public final String toString() {
		StringBuilder sb = new StringBuilder(width);

		for (int i = 0; i < width; i++) {
			if ((bits & (1L << i)) != 0) {
				sb.append('1');
			} else {
				sb.append('0');
			}
		}
		return sb.toString();
	}
}
