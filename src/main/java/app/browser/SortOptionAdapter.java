/*
 * Supplies the rows of the sort dialog: one row per sort type, labelled from a static map of type
 * codes to strings. On the row for the current type, the arrow for the current direction is
 * highlighted. Each row's holder sends clicks back to the dialog.
 */
package app.browser;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class SortOptionAdapter
        extends RecyclerView.Adapter
{
    /**
     * Keys are sort type codes; every type handed to the adapter needs an entry here, because the
     * label lookup is unboxed to a resource id.
     */
    public static final SparseArray labels;

    static {
        labels = new SparseArray();
        labels.put(1, R.string.sort_option_date_modified);
        labels.put(2, R.string.sort_option_name);
        labels.put(3, R.string.sort_option_size);
        labels.put(4, R.string.sort_option_date_taken);
        labels.put(100, R.string.length);
        labels.put(200, R.string.artist);
    }

    public Drawable selectedBackground;
    public final int sortType;
    public final int direction;
    public final int[] types;
    public final SortDialogFragment listener;

    /**
     * A negative currentSort means direction -1: for -3, sortType is 3 and direction is -1; for 2,
     * sortType is 2 and direction is 1.
     */
    public SortOptionAdapter(int currentSort, SortDialogFragment dialogFragment, int... sortOptions) {
        super();
        this.sortType = Math.abs(currentSort);
        this.direction = currentSort < 0 ? -1 : 1;
        this.types = sortOptions;
        this.listener = dialogFragment;
    }

    @Override
    public final int getItemCount() {
        return types.length;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final OptionViewHolder vh = (OptionViewHolder) holder;
        int type = types[position];
        SortOptionAdapter owner = vh.adapter;
        // Both buttons are reset to fresh copies of the layout background first, because a
        // recycled holder may still carry the highlight from an earlier row.
        vh.decreaseButton.setBackground(owner.plainBackground());
        vh.increaseButton.setBackground(owner.plainBackground());
        vh.type = type;
        if (owner.sortType == type) {
            Drawable selectedHighlightBackground = vh.increaseButton.getResources().getDrawable(R.drawable.btn_pressed_holo_dark_round);
            if (owner.direction == 1) {
                vh.increaseButton.setBackground(selectedHighlightBackground);
            } else {
                vh.decreaseButton.setBackground(selectedHighlightBackground);
            }
        }
        vh.label.setText((Integer) labels.get(type));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sort_option, parent, false);
        OptionViewHolder holder = new OptionViewHolder(this, v);
        // Captures the layout's own button background from the first holder created; later binds
        // hand out copies of it through plainBackground.
        if (selectedBackground == null) {
            selectedBackground = holder.decreaseButton.getBackground();
        }
        return holder;
    }

    /**
     * Gives each button its own drawable made from the shared constant state, so views don't share
     * one instance. Falls back to the captured drawable when it has no constant state, and returns
     * null before any holder exists.
     */
    private Drawable plainBackground() {
        if (selectedBackground == null) {
            return null;
        }
        Drawable.ConstantState state = selectedBackground.getConstantState();
        return state != null ? state.newDrawable() : selectedBackground;
    }

}
