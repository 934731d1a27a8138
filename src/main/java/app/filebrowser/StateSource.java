/*
 * Gives a ResultBase snapshot of some state.
 */
package app.filebrowser;

public interface StateSource {
    ResultBase snapshot();
}
