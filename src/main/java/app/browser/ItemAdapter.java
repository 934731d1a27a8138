package app.browser;

import android.view.ViewGroup;

import com.google.android.gms.internal.measurement.d2_2;

import java.util.Comparator;

/**
 * Sends view type, holder creation and binding to holderFactory, and reads items through
 * getItem().
 */
public abstract class ItemAdapter extends o0.y_2 {
    public d2_2 holderFactory;

    public ItemAdapter(d2_2 holderFactory) {
        this.holderFactory = holderFactory;
    }

    @Override
    public final int c(int position) {
        // The view type is chosen per item by holderFactory, not by position.
        return holderFactory.n(getItem(position));
    }

    @Override
    public final void g(o0.Y_2 holder, int position) {
        // Holders from holderFactory must be ItemViewHolder instances, otherwise this cast throws.
        ItemViewHolder vh = (ItemViewHolder) holder;
        vh.bind(getItem(position));
    }

    @Override
    public final void i(o0.Y_2 holder) {
        ((ItemViewHolder) holder).onRecycle();
    }

    @Override
    public final o0.Y_2 h(ViewGroup parent, int viewType) {
        return holderFactory.g(parent, viewType);
    }

    /**
     * @param position index of item to return
     * @return Object at position
     */
    public abstract Object getItem(int position);

    /**
     * @param item to search for
     * @return index of item in this list or < 0 if not found
     */
    public abstract int indexOf(Object item);

    /**
     * @param position index position of item
     * @param item     replacement
     */
    public abstract void set(int position, Object item);

    public abstract void setComparator(Comparator comparator);
}
