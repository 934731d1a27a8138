/*
 * Creates row view holders for one of four fragments chosen by type: the layout is inflated into
 * the parent without attaching, wrapped in an ItemViewHolder with a per-fragment kind, and the
 * fragment becomes the click listener. viewType is ignored, so every row of one adapter looks the
 * same.
 */
package app.browser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.internal.measurement.d2_2;

public final class TypedAdapter extends d2_2 {

    /**
     * Selects the branch in g and must match the runtime class of source, or the cast there throws
     * ClassCastException.
     */
    public final int type;
    public final BaseMediaFragment source;

    public TypedAdapter(BaseMediaFragment source, int type) {
        super(2);
        this.type = type;
        this.source = source;
    }

    @Override
    public final ItemViewHolder2 g(ViewGroup parent, int viewType) {
        ItemViewHolder itemViewHolder;
        switch (type) {
            // Mass storage rows use the document layout with holder kind 0.
            case 0:
                MassStorageFragment sourceFragment2 = (MassStorageFragment) source;
                View mouseView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_document, parent,
                                false);
                itemViewHolder = new ItemViewHolder(mouseView, 0);
                itemViewHolder.setClickListener(sourceFragment2);
                return itemViewHolder;
            // Device list rows are the only ones inflated from item_mouse, with kind 3.
            case 1:
                DeviceListFragment sourceFragment1 = (DeviceListFragment) source;
                View storageView3 = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_mouse, parent, false);
                itemViewHolder = new ItemViewHolder(storageView3, 3);
                itemViewHolder.setClickListener(sourceFragment1);
                return itemViewHolder;
            // MTP rows share the document layout with kind 1.
            case 2:
                MtpFragment mtpFragment = (MtpFragment) source;
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_document, parent, false);
                ItemViewHolder holder0 =
                        new ItemViewHolder(view, 1);
                holder0.setClickListener(mtpFragment);
                return holder0;
            // Any type other than 0 to 2 expects a StorageFragment and uses kind 2.
            default:
                StorageFragment storageFragment = (StorageFragment) source;
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent,
                        false);
                itemViewHolder = new ItemViewHolder(itemView, 2);
                itemViewHolder.setClickListener(storageFragment);
                return itemViewHolder;
        }
    }
}
