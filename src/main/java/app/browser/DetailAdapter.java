/*
 * Creates list-row holders for the detail layout: it inflates item_detail and makes each holder
 * its own row's click listener.
 */
package app.browser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmebex.nexususb.viewer.R;

public final class DetailAdapter extends MediaAdapterBase {
    @Override
    public ItemViewHolder2 g(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_detail, parent, false);
        DetailViewHolder holder = new DetailViewHolder(view, this);
        view.setOnClickListener(holder);
        // Scale type 3 is set right after construction, before any bind, so createThumbnailSpec
        // reads it for the decode target.
        holder.imageView.setScaleType((byte) 3);
        return holder;
    }

    public DetailAdapter(ViewerFragment host) {
        super(host);
    }
}
