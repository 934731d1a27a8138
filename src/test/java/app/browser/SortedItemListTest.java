/*
 * Robolectric tests of SortedItemList, with strings as items. The first test calls the list
 * directly and records its adapter notifications through Changes. The second queues updates from a
 * background thread through ListUpdateHandler, joins the thread, then drains the main looper so
 * the updates apply in order.
 */
package app.browser;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The list behind every file list: kept in its comparator's order without duplicates, and
 * changed by the loader's results through ListUpdateHandler on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SortedItemListTest {
    /** Counts the changes the list announces to its RecyclerView. */
    static final class Changes extends RecyclerView.AdapterDataObserver {
        /**
         * Records only each notification's kind and start position, for example "+1" for an insert
         * at index 1; item counts are not logged.
         */
        final StringBuilder log = new StringBuilder();

        @Override public void onChanged() { log.append("all "); }
        @Override public void onItemRangeInserted(int start, int count) { log.append("+").append(start).append(' '); }
        @Override public void onItemRangeRemoved(int start, int count) { log.append("-").append(start).append(' '); }
        @Override public void onItemRangeChanged(int start, int count, Object payload) { log.append("~").append(start).append(' '); }
    }

    @Test
    public void keepsItsOrderWithoutDuplicates() {
        SortedItemList list = new SortedItemList(null);
        Changes changes = new Changes();
        list.registerAdapterDataObserver(changes);
        // The comparator is set before any item is added.
        list.setComparator(Comparator.naturalOrder());
        list.addAll(Arrays.asList("m", "c", "x"));
        list.add("d");
        // "c" is already present, so this add must leave the list unchanged.
        list.add("c");
        list.addAll(Arrays.asList("a", "x"));
        // Duplicates of "c" and "x" were dropped. "d" sorts between "c" and "m", so its insert is
        // logged at index 1.
        assertEquals(Arrays.asList("a", "c", "d", "m", "x"), list.items);
        list.remove("m");
        list.set(0, "b");
        list.setComparator(Comparator.reverseOrder());
        // After "m" is removed and "a" at index 0 is replaced by "b", the reverse comparator
        // re-sorts the whole list.
        assertEquals(Arrays.asList("x", "d", "c", "b"), list.items);
        // No "-" appears in the log, so the removal of "m" is not announced as a removed range.
        assertEquals("all +0 +1 +0 all ~0 all ", changes.log.toString());
        list.clear();
        assertEquals(0, list.getItemCount());
    }

    @Test
    public void loaderResultsReachTheListInOrder() {
        SortedItemList list = new SortedItemList(null);
        list.setComparator(Comparator.naturalOrder());
        ListUpdateHandler handler = new ListUpdateHandler(list, null);
        // The handler is called off the main thread, as a loader would call it.
        Thread loader = new Thread(() -> {
            handler.addItems(new ArrayList<>(Arrays.asList("old")));
            // A full list drops the updates still queued before it.
            handler.setItems(Arrays.asList("k", "b", "f"));
            handler.addItems(new ArrayList<>(Arrays.asList("a")));
            handler.replace("k", 0, "c");
            handler.remove("f");
            handler.finish();
        });
        loader.start();
        try {
            // join guarantees that every update is queued before the main looper is drained.
            loader.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        // Trace: setItems drops "old" and leaves b,f,k. Adding "a" gives a,b,f,k. replace turns
        // "k" into "c", giving a,b,c,f. Removing "f" leaves a,b,c.
        assertEquals(Arrays.asList("a", "b", "c"), list.items);
        assertEquals(Looper.getMainLooper(), handler.getLooper());
    }
}
