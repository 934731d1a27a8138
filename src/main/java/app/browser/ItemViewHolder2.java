package app.browser;

import android.view.View;

/**
 * Wrapper for view item.  Event listening hints.  Bindable item
 */
public abstract class ItemViewHolder2 extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener {
    public BaseMediaFragment clickListener;

    public ItemViewHolder2(View itemView) {
        super(itemView);
    }

    /**
     * Sets all click listeners to listener.
     */
    public final void setClickListener(BaseMediaFragment listener) {
        View view = itemView;
        // A null listener also detaches the view's click listener, so onClick is never reached
        // with a null clickListener.
        if (listener == null) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(this);
        }
        clickListener = listener;
    }

    /**
     * Holder is recycled.  Reset any state so it can be reused.
     */
    public void onRecycle() {
    }

    @Override
    public void onClick(View v) {
        // Clicks that report position -1 are ignored.
        int position = getBindingAdapterPosition();
        if (position != -1) {
            clickListener.bindItem(this, position);
        }
    }

    /**
     * Bind view to item.  Updates view UI to reflect changes in item
     *
     * @param item to bind
     */
    public abstract void bind(Object item);
}
