/*
 * Declares a single no-argument refresh hook, which AbstractSectorFileSystem implements.
 */
package app.io;

public interface Refreshable {
    public void refresh();
}
