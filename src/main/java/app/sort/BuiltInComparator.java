/*
 * Orders media entries by a key chosen through the constructor's mode, and the five static
 * instances cover modes 0 to 4. Any other mode, such as 5, takes the default branch. Every branch
 * except mode 2 casts both arguments to MediaEntry, so other types throw ClassCastException. The
 * timestamp and size modes break ties by case-sensitive file name.
 */
package app.sort;

import app.media2.MediaEntry;
import app.media2.BaseMetadataReader;

import java.util.Comparator;

public final class BuiltInComparator implements Comparator {
	
	public static final BuiltInComparator BY_TIMESTAMP = new BuiltInComparator(0);
	public static final BuiltInComparator BY_NAME = new BuiltInComparator(1);
	public static final BuiltInComparator BY_FLAGS = new BuiltInComparator(2);
	public static final BuiltInComparator BY_SIZE = new BuiltInComparator(3);
	public static final BuiltInComparator BY_EXTENSION = new BuiltInComparator(4);
	
	public final int mode;
	
	public BuiltInComparator(int mode) {
		this.mode = mode;
	}
	
	@Override
	public int compare(Object first, Object second) {
		switch (mode) {
			case 0: {
				MediaEntry lhsEntry = ((MediaEntry) first);
				MediaEntry rhsEntry = ((MediaEntry) second);
				long lhs = lhsEntry.getTimestamp();
				long rhs = rhsEntry.getTimestamp();
				// Explicit comparisons instead of subtraction keep a large long difference from
				// overflowing the int result.
				if (lhs < rhs) {
					return -1;
				} else if (lhs == rhs) {
					return lhsEntry.file.getName().compareTo(rhsEntry.file.getName());
				} else {
					return 1;
				}
			}
			case 1:
				return (((MediaEntry) first).file.getName().compareToIgnoreCase(((MediaEntry) second).file.getName()));
			case 2:
				// Objects that are not BaseMetadataReader count as orientation 0; byte subtraction
				// cannot overflow an int, e.g. 6 - 3 = 3 puts the first after the second.
				byte flags1 = first instanceof BaseMetadataReader ? ((BaseMetadataReader) first).getOrientation() : 0;
				byte flags2 = second instanceof BaseMetadataReader ? ((BaseMetadataReader) second).getOrientation() : 0;
				return flags1 - flags2;
			case 3: {
				MediaEntry lhsEntry = ((MediaEntry) first);
				MediaEntry rhsEntry = ((MediaEntry) second);
				long lhs = lhsEntry.file.getSize();
				long rhs = rhsEntry.file.getSize();
				if (lhs < rhs) {
					return -1;
				} else if (lhs == rhs) {
					return lhsEntry.file.getName().compareTo(rhsEntry.file.getName());
				} else {
					return 1;
				}
			}
			case 4: {
				String lhsExt;
				MediaEntry lhsEntry = ((MediaEntry) first);
				MediaEntry rhsEntry = ((MediaEntry) second);
				String lName = lhsEntry.file.getName();
				// The extension is the text after the last dot, or empty without one, so
				// 'a.tar.GZ' and 'b.gz' compare equal and 'README' sorts before both.
				int lPos = lName.lastIndexOf('.');
				if (lPos < 0) {
					lhsExt = "";
				} else {
					lhsExt = lName.substring(lPos + 1);
				}
				String str = rhsEntry.file.getName();
				return lhsExt.compareToIgnoreCase(str.lastIndexOf('.') >= 0 ? str.substring(str.lastIndexOf('.') + 1) : "");
			}
			default:
				MediaEntry lhsEntry = ((MediaEntry) first);
				MediaEntry rhsEntry = ((MediaEntry) second);
				// Type code 16 maps to 0 and any other code to 1, so 16 sorts first: 16 against 3
				// gives 0 - 1 = -1. Within the same group, entries fall back to case-insensitive
				// names.
				int lhs = (lhsEntry.getTypeCode() == 16 ? 0 : 1) - (rhsEntry.getTypeCode() == 16 ? 0 : 1);
				if (lhs == 0) {
					return lhsEntry.file.getName().compareToIgnoreCase(rhsEntry.file.getName());
				}
				return lhs;
		}
	}
}
