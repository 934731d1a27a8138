/*
 * Holds DEFAULT, a BuiltInComparator whose mode 5 selects the default branch.
 */
package app.sort;

import java.util.Comparator;

public abstract class ExtensionComparators implements Comparator {
	public static final BuiltInComparator DEFAULT = new BuiltInComparator(5);
}
