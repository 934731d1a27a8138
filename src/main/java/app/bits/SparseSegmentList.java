package app.bits;

import java.util.List;

/**
 * Null entries hold empty slots. Trailing nulls stay in the list until trimNulls drops them.
 */
public final class SparseSegmentList extends SegmentedBitSet {

	public SparseSegmentList(List seg) {
		super(seg);
	}

	public static void trimNulls(SparseSegmentList list) {

		var vec = list.segments;
		int idx = list.baseLastIndex();

		//trim nulls at the end

		while (idx >= 0) {
			if (vec.get(idx) == null) {
				vec.remove(idx);
				idx--;
			} else {
				break;
			}
		}
	}

	/**
	 * With no trailing nulls the segment is appended by the base class. Otherwise it fills the
	 * first null slot after the last segment.
	 */
	public final void addSegment(BitSegment bitSet) {
		final int sl0 = lastIndex();
		final int sl1 = super.lastIndex();

		if (sl1 == sl0) {
			super.addSegment(bitSet);
		} else {
			segments.set(sl0+1, bitSet);
		}
	}

	/**
	 * Last index of a non-null segment, or -1 if every slot is null.
	 */
	public final int lastIndex() {

		//get the super's index

		int idx = super.lastIndex();
		var vec = segments;

		/*
		 * Skip trailing nulls,
		 * if all are nulls, then return -1
		 */

		while (idx >= 0) {
			if (vec.get(idx) == null) {
				idx--;
			} else {
				break;
			}
		}

		return idx;
	}
	/**
	 * Removing the last segment nulls its slot, so the list size does not change. Earlier segments
	 * are removed through the base class.
	 */
	public final void removeSegment(int index) {
		if (index == lastIndex()) {
			segments.set(index, null);
		}
		else {
			super.removeSegment(index);
		}
	}

	// Last index as counted by the base class, trailing nulls included
	private int baseLastIndex() {
		return super.lastIndex();
	}
}
