package app.filebrowser;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.browser.NavItem;
import app.common.ItemFilter;
import app.media2.MediaEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The state of one list screen, kept across the screen's life: the items a loader delivered, the
 * selection, the current entry and the filter. Results pass on to the listener that the screen
 * sets (wrapped by createSink), which first gets the items already there.
 */
public class ResultBase extends AndroidViewModel implements ResultSink {
    /** Every item delivered, unfiltered; lock it to read it. */
    public final List items = new ArrayList();
    public final Set selection = Collections.synchronizedSet(new HashSet());
    public final MutableLiveData<String> subtitle = new MutableLiveData<>();
    public ResultSink target;
    public ItemFilter filter;
    public MediaEntry current;
    /** False from clear() until finish(). */
    public boolean finished = true;

    public ResultBase(Application application) {
        super(application);
    }

    /**
     * The sink the results go to: the listener, narrowed by the filter when there is one.
     */
    public ResultSink createSink(ResultSink target) {
        return filter == null ? target : new FilteredSink(filter, target);
    }

    /**
     * Sends the results to the listener (none when null), starting with the items already here.
     */
    public void setListener(ResultSink listener) {
        synchronized (items) {
            target = listener == null ? null : createSink(listener);
            if (target != null) {
                target.setItems(new ArrayList(items));
                if (finished) target.finish();
            }
        }
    }

    public final int indexOf(Object key) {
        synchronized (items) {
            return items.indexOf(key);
        }
    }

    /**
     * Selects every item that passes the filter.
     */
    public void invalidate() {
        synchronized (items) {
            for (Object item : items) {
                if (filter == null || filter.test(item)) selection.add(item);
            }
        }
    }

    /**
     * Empties the list until new results arrive.
     */
    public void clear() {
        synchronized (items) {
            finished = false;
            items.clear();
            if (target != null) target.setItems(new ArrayList());
        }
    }

    @Override
    public void setItems(List list) {
        synchronized (items) {
            items.clear();
            items.addAll(list);
            if (target != null) target.setItems(new ArrayList(list));
        }
    }

    @Override
    public void addItems(ArrayList list) {
        synchronized (items) {
            items.addAll(list);
            if (target != null) target.addItems(new ArrayList(list));
        }
    }

    @Override
    public void finish() {
        synchronized (items) {
            finished = true;
            if (target != null) target.finish();
        }
    }

    @Override
    public void remove(Object item) {
        synchronized (items) {
            items.remove(item);
            selection.remove(item);
            if (target != null) target.remove(item);
        }
    }

    @Override
    public void publish(NavItem item) {
        synchronized (items) {
            items.add(item);
            if (target != null) target.publish(item);
        }
    }

    @Override
    public void replace(Object oldItem, int position, Object newItem) {
        synchronized (items) {
            int index = position >= 0 && position < items.size() && oldItem.equals(items.get(position))
                    ? position : items.indexOf(oldItem);
            if (index < 0) return;
            items.set(index, newItem);
            if (selection.remove(oldItem)) selection.add(newItem);
            if (current == oldItem) current = (MediaEntry) newItem;
            if (target != null) target.replace(oldItem, position, newItem);
        }
    }

    @Override
    public void error(String message, Throwable t) {
        ResultSink sink = target;
        if (sink != null) sink.error(message, t);
    }

    /**
     * Stops the work in progress; true when there was some.
     */
    public boolean cancel() {
        return false;
    }

    /**
     * Lets go of the listener and the work in progress.
     */
    public void dispose() {
        target = null;
        cancel();
    }

    @Override
    protected void onCleared() {
        dispose();
    }
}
