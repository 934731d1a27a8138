/*
 * Receives listing results: whole lists, appended batches, and single rows that are published,
 * replaced or removed, along with errors through ErrorSink and a final finish call.
 */
package app.filebrowser;

import app.browser.NavItem;

import errors.ErrorSink;

import java.util.ArrayList;
import java.util.List;

public interface ResultSink extends ErrorSink {
    void setItems(List items);
    void addItems(ArrayList items);
    void finish();

    void remove(Object item);
    void publish(NavItem item);
    void replace(Object oldItem, int position, Object newItem);
}
