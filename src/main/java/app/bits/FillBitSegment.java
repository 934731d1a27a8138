/*
 * Segment of runLength copies of one bit value, kept without per-bit storage: every query answers
 * from fillBit, and writeTo emits whole bytes of ones or zeros.
 */
package app.bits;

import app.text.ErrorMessages;
import java.nio.ByteBuffer;

public final class FillBitSegment extends BitSegment {
	public int runLength;
	public final boolean fillBit;
	public FillBitSegment(int base, int rl, boolean b) {
		super(base);
		runLength = rl;
		this.fillBit = b;
	}

	public final int cardinality() {
		return fillBit ? runLength : 0;
	}

	/**
	 * Returns i itself or -1 without checking that i lies inside the run.
	 */
	final public int nextClear(int i) {
		return fillBit ? -1 : i;
	}
	public final int nextSet(int i) {
		return fillBit ? i : -1;
	}
	public final Boolean getFillValue() {
		return fillBit;
	}
	public final boolean get(int i) {
		return fillBit;
	}
	public final boolean isFullWord() {
		return (runLength & 63) == 0;
	}
	public final int writeTo(int origin, ByteBuffer buffer) {
		int fillLength = 0, mod;
		int evenLength, val;

		// For ones, runLength 13 gives mod 5 and evenLength 8: one 0xFF byte, then a tail byte of
		// 31, returning 13.
		if (fillBit) {
			val = -1; //write ones
			//remainder
			mod = runLength&7;
			//truncate the remainder
			evenLength = runLength-mod;
		} else {
			//write zeroes
			val = 0;
			// Zeros write no tail, so runLength 13 writes two zero bytes and returns 16.
			evenLength = runLength;
			mod = 0;
		}

		for (int bit = origin-getBase(); bit < evenLength && buffer.hasRemaining(); bit+= Byte.SIZE) {
			buffer.put((byte) (val));
			fillLength += Byte.SIZE;
		}

		if (mod != 0 && buffer.hasRemaining()) {
			buffer.put((byte) (((1L << mod) - 1L) & 255));
			fillLength += mod;
		}

		return fillLength;
	}

	public final void truncate(int len) {

		// A zero or negative length is rejected, so a fill run never becomes empty.
		if (len <= 0) {
			throw new IllegalArgumentException(ErrorMessages.prefixed(len, "Len must be > 0: "));
		}

		runLength = len;
	}
	public final int getSize() {
		return runLength;
	}
	public final String toString() {
		return "[" + Long.toString(getBase() & 0xffffffffL, 0x10) +
				"-" + Integer.toString(getLastIndex(), 0x10) +
				'=' +
				(fillBit ? 't' : 'f') +
				']';
	}
}
