/*
 * Turns a click on either arrow button in a sort-option row into a sort choice for the adapter's
 * dialog: direction 1 for the increase button, -1 for the decrease one.
 */
package app.browser;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class OptionViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
{
    /**
     * Set by the adapter on each bind and read on click, so a recycled row reports its current
     * type.
     */
    public int type;
    public final SortOptionAdapter adapter;
    public final View increaseButton;
    public final View decreaseButton;
    public final TextView label;

    public OptionViewHolder(final SortOptionAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.increaseButton = view.findViewById(R.id.increase);
        this.decreaseButton = view.findViewById(R.id.decrease);
        this.label = view.findViewById(R.id.label);

        this.increaseButton.setOnClickListener(this);
        this.decreaseButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(final View v) {
        adapter.listener.onSortSelected(this.type, v.getId() == R.id.increase ? 1 : -1);
    }
}
