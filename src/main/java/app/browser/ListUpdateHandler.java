/*
 * Feeds list results into a SortedItemList on this handler's looper thread. Each ResultSink call
 * becomes a message, and dispatch handles it at once when already on that thread or queues it
 * otherwise, so adapter changes happen on one thread in arrival order. setItems replaces the whole
 * list and discards pending messages. finish asks the callback to reset its state. replace checks
 * the stored position before swapping an item.
 */
package app.browser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.filebrowser.ResultSink;
import app.text.TextFormatter;

public final class ListUpdateHandler extends Handler implements ResultSink {

    private static final int ADD_LIST = 2;
    private static final int SET = 3;
    private static final int REMOVE = 4;
    private static final int FINISH = 5;
    private static final int PUBLISH = 1;
    private static final int SET_ITEMS = 0;

    public final SortedItemList sortedList;
    /**
     * Receives errors, the view-ready call before a full list is set, and the reset call on
     * finish; the last two are made only when TextFormatter.isValid accepts it.
     */
    public ViewerFragment callback;

    public ListUpdateHandler(SortedItemList sortedList, ViewerFragment callback) {
        this.sortedList = sortedList;
        this.callback = callback;
    }

    /**
     * Handle message posted to Handler.  If current thread is the handler's
     * thread, just handle else post.
     */
    public final void dispatch(Message message) {
        // Handling inline on the looper thread applies the change before the caller continues;
        // from other threads the message is queued behind earlier ones.
        if (Looper.myLooper() == getLooper()) {
            handleMessage(message);
        } else {
            sendMessage(message);
        }
    }

    @Override
    public void onError(String message, Throwable error) {
        callback.onError(message, error);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case SET_ITEMS:
                ViewerFragment callback = this.callback;
                // The callback is told the view is ready before the adapter is filled.
                if (TextFormatter.isValid(callback)) {
                    callback.onViewReady();
                }
                List src = (List) msg.obj;
                SortedItemList list = sortedList;
                List dst = list.items;
                // Contents are replaced in place, since the adapter reads this same list.
                dst.clear();
                dst.addAll(src);
                Comparator comparator = list.comparator;
                if (comparator != null) {
                    try {
                        // A comparator that throws does not stop the update: the comparator's
                        // class name and the exception are handed on, and the full refresh below
                        // still runs.
                        Collections.sort(dst, comparator);
                    } catch (Exception ex) {
                        R1.c crashlytics = R1.c.a();
                        String entry = "Sort Class: ".concat(list.comparator.getClass().getName());
                        V1.r_2 core = crashlytics.a;
                        long elapsed = System.currentTimeMillis() - core.d;
                        core.o.a_3.a(new V1.p_2(core, elapsed, entry, 0));
                        crashlytics.b(ex);
                    }
                }
                // One full refresh, because the whole content changed.
                list.notifyDataSetChanged();
                break;
            case PUBLISH:
                sortedList.add(msg.obj);
                break;
            case REMOVE:
                sortedList.remove(msg.obj);
                break;
            case SET:
                Object[] pair = (Object[]) msg.obj;
                Object itemToReplace = pair[0];
                Object newItem = pair[1];
                SortedItemList list2 = sortedList;
                int pos = msg.arg1;
                // Verify list has not changed
                if (pos < 0 || pos >= list2.items.size() || !itemToReplace.equals(list2.items.get(pos))) {
                    // The given position is out of range or holds another item, so the item is
                    // searched for instead; if it is gone, the replace is dropped.
                    pos = list2.indexOf(itemToReplace);
                    if (pos < 0) {
                        break;
                    }
                }

                // In a sorted list the new item may belong elsewhere, e.g. a change that makes it
                // sort last gives an index other than pos; the old entry is then removed and the
                // new one inserted at its sorted place. Otherwise it is replaced in place.
                if (list2.comparator != null && list2.indexOf(newItem) != pos) {
                    // Remove old and add in the sort order.
                    list2.items.remove(pos);
                    list2.notifyDataSetChanged();
                    list2.add(newItem);
                } else {
                    list2.set(pos, newItem);
                }
                break;
            case ADD_LIST:
                sortedList.addAll((List) msg.obj);
                break;
            case FINISH:
                callback = this.callback;
                if (TextFormatter.isValid(callback)) {
                    callback.resetState();
                }
                super.handleMessage(msg);
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /*
     * Calls are converted to messages and dispatched.
     */

    @Override
    public void addItems(ArrayList items) {
        dispatch(obtainMessage(ADD_LIST, items));
    }

    @Override
    public void setItems(List items) {
        // Every pending message is discarded, so no earlier add, remove, replace or finish is
        // applied after the new list.
        removeCallbacksAndMessages(null);
        dispatch(obtainMessage(SET_ITEMS, items));
    }

    @Override
    public void finish() {
        dispatch(obtainMessage(FINISH));
    }

    @Override
    public void remove(Object item) {
        dispatch(obtainMessage(REMOVE, item));
    }

    @Override
    public void publish(NavItem item) {
        dispatch(obtainMessage(PUBLISH, item));
    }

    @Override
    public void replace(Object itemToReplace, int pos, Object newItem) {
        // The position travels in arg1 and the old and new items in a two-element array, which the
        // SET case unpacks.
        dispatch(obtainMessage(SET, pos, 0, new Object[]{itemToReplace, newItem}));
    }
}
