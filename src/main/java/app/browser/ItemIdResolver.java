/*
 * Maps a list item to a long id.
 */
package app.browser;

public interface ItemIdResolver {
    long getItemId(Object item);
}
