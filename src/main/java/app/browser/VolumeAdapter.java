/*
 * List adapter for volume entries. g inflates the list_item_volume row, configures its square
 * artwork view and builds a DateViewHolder that formats dates in the short date-time style and
 * handles clicks on the whole row. Everything else comes from MediaAdapterBase.
 */
package app.browser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalor.explorer.R;
import com.lorsalor.explorer.SquareBitmapView;
import com.lorsalor.widget.BitmapView;

import java.text.DateFormat;

public final class VolumeAdapter extends MediaAdapterBase {
    @Override
    public final ItemViewHolder2 g(ViewGroup parent, int viewType) {
        // Passing the parent with false gives the row the parent's layout params without attaching
        // it; the adapter's container attaches it later.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_volume, parent, false);
        BitmapView bitmapView = (SquareBitmapView) itemView.findViewById(R.id.artwork);
        bitmapView.setScaleType((byte) 2);
        DateViewHolder viewHolder = new DateViewHolder(itemView, bitmapView, this);
        // Each holder gets its own DateFormat instance, fixed to the default locale at creation
        // time.
        viewHolder.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        viewHolder.dateView = itemView.findViewById(R.id.date);
        itemView.setOnClickListener(viewHolder);
        return viewHolder;
    }

    public VolumeAdapter(ViewerFragment fragment2) {
        super(fragment2);
    }
}
