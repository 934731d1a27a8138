/*
 * Wraps another comparator and, when it reports a tie between two media entries, orders them by
 * ascending file ID. Only entries with equal IDs compare as 0.
 */
package app.sort;

import app.media2.MediaEntry;

import java.util.Comparator;

public final class IdTieBreakComparator implements Comparator {
	public final Comparator delegate;
	
	public IdTieBreakComparator(Comparator delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public int compare(Object first, Object second) {
		MediaEntry lhsEntry = ((MediaEntry) first);
		MediaEntry rhsEntry = ((MediaEntry) second);
		int lhs = delegate.compare(lhsEntry, rhsEntry);
		if (lhs == 0) {
			long id1 = lhsEntry.file.getId();
			long id2 = rhsEntry.file.getId();
			if (id1 == id2) {
				return 0;
			}
			// Comparing the IDs directly avoids the int overflow that subtracting two longs could
			// cause.
			return id1 < id2 ? -1 : 1;
		}
		return lhs;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof IdTieBreakComparator) {
			IdTieBreakComparator other2 = (IdTieBreakComparator) other;
			if (delegate == null) {
				return other2.delegate == null;
			} else {
				return delegate.equals(other2.delegate);
			}
		}
		// Objects of any other type fall back to Object's identity check.
		return super.equals(other);
	}
	
	@Override
	public int hashCode() {
		// Mixes the class hash with the delegate's hash, matching equals, which compares only the
		// delegates.
		int result = IdTieBreakComparator.class.hashCode();
		result ^= delegate == null ? 0 : delegate.hashCode();
		return result;
	}
}
