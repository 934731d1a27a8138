package app.browser;

import java.util.Comparator;

/**
 * Implementors of this interface display sorted files.
 */
public interface Sortable {
    /**
     * Sorts the items in the list using the specified Comparator.
     * @param comparator sorts the items in the list.
     */
    void sort(Comparator comparator);

    /**
     * Get the current sort order.
     * @return the current sort order.
     */
    int getSortOrder();

    /**
     * Get a comparator for the given sort type.
     *
     * @param sortType the sort type.
     * @return a comparator.
     */
    Comparator getComparator(int sortType);

    /**
     * MediaEntry types to display in the file browser.
     * @return the types.
     */
    int[] getTypes();

    /**
     * Used to store preferences for this implementor.
     * @return The Primary preference key prefix.
     */
    String getKey();
}
