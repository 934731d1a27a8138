/*
 * Receives a chosen sort type with direction 1 or -1, as the dialog sends it.
 */
package app.browser;

public interface SortSelectionListener
{
    void onSortSelected(int type, int direction);
}
