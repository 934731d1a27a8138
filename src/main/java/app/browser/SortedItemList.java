/*
 * Adapter whose backing ArrayList is kept in comparator order when a comparator is set, and in
 * insertion order otherwise. In both modes indexOf follows the Collections.binarySearch
 * convention: a missing item gives a negative value whose -index - 1 is the insertion point, and
 * add uses that point to place new items. Each change sends the matching RecyclerView
 * notification, for a single item where possible and as a full refresh otherwise.
 */
package app.browser;

import com.google.android.gms.internal.measurement.d2_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class SortedItemList extends ItemAdapter {

    public final ArrayList items = new ArrayList();
    public Comparator comparator;
    public ItemIdResolver keyProvider;

    public SortedItemList(d2_2 holderFactory) {
        super(holderFactory);
    }

    public final void add(Object item) {
        // Without a comparator, a missing item gives -1 - size, so -index - 1 equals size and the
        // item is appended; e.g. with 3 items indexOf returns -4 and the item goes to position 3.
        int index = indexOf(item);
        if (index >= 0) {
            // Item is already present and is not added again
            Objects.toString(item);
            Objects.toString(items.get(index));
            return;
        }

        index = -index - 1;
        items.add(index, item);
        notifyItemRangeInserted(index, 1);
    }

    public void addAll(Collection list) {
        if (list.isEmpty()) {
            return;
        }

        // Empty list: add everything, sort once and send a single range insert instead of one per
        // item.
        if (items.isEmpty()) {
            items.addAll(list);
            Comparator comparator = this.comparator;
            if (comparator != null) {
                Collections.sort(items, comparator);
            }
            notifyItemRangeInserted(0, items.size());
        } else {
            // Insert one by one to keep existing items and the sort order
            for (Object newItem : list) {
                add(newItem);
            }
        }
    }

    public void clear() {
        int size = items.size();
        if (size != 0) {
            items.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public int indexOf(Object item) {
        // Null is always reported as absent, with -1.
        if (item == null) {
            return -1;
        }
        Comparator comparator = this.comparator;
        if (comparator == null) {
            int pos = items.indexOf(item);
            if (pos < 0) {
                return pos - items.size();
            }
            return pos;
        }

        // The list must already be sorted by this comparator; binarySearch then gives the
        // position, or -(insertion point) - 1 when the item is missing.
        return Collections.binarySearch(items, item, comparator);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // keyProvider must be set before stable ids are requested; it maps each item to its id.
        return keyProvider.getItemId(items.get(position));
    }

    public void remove(Object item) {
        Comparator comparator = this.comparator;
        int pos = comparator == null ? items.indexOf(item) : Collections.binarySearch(items, item, comparator);
        if (pos < 0) {
            // Fall back to a linear search when not found
            pos = items.indexOf(item);

            if (pos < 0) {
                return;
            }
        }
        items.remove(pos);
        notifyDataSetChanged();
    }

    @Override
    public void set(int position, Object item) {
        items.set(position, item);
        notifyItemRangeChanged(position, 1, null);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public void setComparator(Comparator comparator) {
        // A null comparator is stored without reordering, so the current order stays and later
        // inserts are appended.
        if (!Objects.equals(this.comparator, comparator)) {
            this.comparator = comparator;
            if (comparator != null) {
                Collections.sort(items, comparator);
                notifyDataSetChanged();
            }
        }
    }
}
