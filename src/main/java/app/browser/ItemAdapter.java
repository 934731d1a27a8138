package app.browser;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.internal.measurement.d2_2;

import java.util.Comparator;

/**
 * Sends view type, holder creation and binding to holderFactory, and reads items through
 * getItem().
 */
public abstract class ItemAdapter extends RecyclerView.Adapter {
    public d2_2 holderFactory;

    public ItemAdapter(d2_2 holderFactory) {
        this.holderFactory = holderFactory;
    }

    @Override
    public final int getItemViewType(int position) {
        // The view type is chosen per item by holderFactory, not by position.
        return holderFactory.n(getItem(position));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders from holderFactory must be ItemViewHolder2 instances, otherwise this cast throws.
        ItemViewHolder2 vh = (ItemViewHolder2) holder;
        vh.bind(getItem(position));
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        ((ItemViewHolder2) holder).onRecycle();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
