/*
 * Sits in front of another ResultSink and passes on only the items that its filter accepts. Whole
 * lists and batches are copied into a new filtered list, single items are tested one at a time,
 * and removals, errors and finish calls pass through unchanged.
 */
package app.filebrowser;

import app.browser.NavItem;

import app.common.ItemFilter;

import java.util.ArrayList;
import java.util.List;

public final class FilteredSink implements ResultSink {
    public final ItemFilter filter;
    public final ResultSink sink;

    public FilteredSink(ItemFilter filter, ResultSink sink) {
        this.filter = filter;
        this.sink = sink;
    }

    /**
     * Builds a new list and leaves the source list untouched.
     */
    public final ArrayList filterList(List source) {
        ArrayList result = new ArrayList();
        for (Object entry : source) {
            if (filter.test(entry)) result.add(entry);
        }
        return result;
    }

    @Override
    public void setItems(List items) {
        sink.setItems(filterList(items));
    }

    @Override
    public void addItems(ArrayList items) {
        sink.addItems(filterList(items));
    }

    @Override
    public void remove(Object item) {
        sink.remove(item);
    }

    @Override
    public void publish(NavItem item) {
        if (filter.test(item)) sink.publish(item);
    }

    @Override
    public void replace(Object old, int position, Object item) {
        // When the new item fails the filter, the old one is removed downstream instead, so it is
        // not left behind in the view.
        if (filter.test(item)) sink.replace(old, position, item);
        else sink.remove(old);
    }

    @Override
    public void error(String message, Throwable e) {
        sink.error(message, e);
    }

    @Override
    public void finish() {
        sink.finish();
    }
}
