package app.bits;

import java.util.ArrayList;

/**
 * Start and length are stored as ints but read as unsigned 32-bit values. A stored start of -1
 * reads as 0xffffffff.
 */
public final class RunExtent implements Cloneable {

	public final static RunExtent[] EMPTY = new RunExtent[0];
	public final int start;
	public int length;

	public RunExtent(int rOff, int len) {
		start = rOff;
		length = len;
	}

	/**
	 * Keeps only the low 32 bits of each value.
	 */
	public RunExtent(long rOff, long len) {
	this((int)rOff, (int) len);
	}

	public static long sumLengths(RunExtent[] extents) {

		// Calculate the current allocation size

		int cnt = extents.length;
		long allocSize = 0;

		if (cnt == 0) {
			return 0L;
		}

		// Get the total allocation size

		for (RunExtent extent : extents) {
			allocSize += extent.getLength();
		}

		return allocSize;
	}

	/**
	 * Appends to mergeArray the runs that greaterRuns has beyond lesserRuns. At the last shared
	 * index, a longer greater run adds its tail: greater (100,30) against lesser (100,10) adds
	 * (110,20). Empty lesserRuns appends every greater run.
	 */
	public static void mergeRuns( RunExtent[] greaterRuns, RunExtent[] lesserRuns,
			ArrayList mergeArray) {
		if (greaterRuns.length < lesserRuns.length) {
			throw new IllegalArgumentException("GreaterRuns is smaller than lesserRuns");
		}

		//merge last
		//compare it with last lesserRun
		int index;
		RunExtent lastLesserRun;
		if ((index = lesserRuns.length - 1) >= 0) {
			RunExtent lastGreaterRun = greaterRuns[index];
			lastLesserRun = lesserRuns[index];

			if (lastGreaterRun.length != lastLesserRun.length) {
				mergeArray.add(new RunExtent(lastLesserRun.getEnd(), lastGreaterRun.length-lastLesserRun.length));
			}
		}

		//merge the rest
		for (index = lesserRuns.length; index < greaterRuns.length; index++) {
			mergeArray.add(greaterRuns[index]);
		}
	}

	// Create a clone of the extent

	@Override
	public final RunExtent clone() {

		try {
			return (RunExtent) super.clone();
		}
		catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final long getLength() {
		// The mask turns a negative int into its unsigned value, so lengths from 2^31 to 2^32-1
		// stay positive.
		return length & 0xffffffffL;
	}

	// Return the offset just past the end of the extent

	public final long getEnd() {
		return getStart() + getLength();
	}

	public final long getStart() {
		return start & 0xffffffffL;
	}

	/**
	 * Check if the object is equal to this one
	 *
	 * @param obj Object
	 * @return boolean
	 */
	public final boolean equals(Object obj) {

		// Check if the object is the same instance
		if (obj == this) {
			return true;
		}

		// Check if the object is an extent
		if (obj instanceof RunExtent) {

			RunExtent ext = (RunExtent) obj;
			return ext.start == this.start && ext.length == this.length;
		}

		return false;
	}

	public final int hashCode() {
		return 31 * start + length;
	}

	public final String toString() {
		return Long.toString(getStart(), 0x10) +
				" " + Long.toString(getLength(), 0x10);
	}

}
