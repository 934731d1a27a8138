/*
 * Media adapter creating grid cells: each inflated SelectableFrameLayout gets its foreground
 * pinned to the vertical centre of the end edge and is wrapped in a FileViewHolder that also
 * handles its clicks.
 */
package app.browser;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorsalor.widget.SelectableFrameLayout;

public final class VolumeAdapter2 extends MediaAdapterBase {

    public VolumeAdapter2(ViewerFragment stateAdapter) {
        super(stateAdapter);
    }

    @Override
    public final ItemViewHolder2 g(ViewGroup parent, int viewType) {
        LayoutInflater factory = LayoutInflater.from(parent.getContext());

        SelectableFrameLayout itemView =
                (SelectableFrameLayout) factory.inflate(R.layout.item_grid, parent, false);
        itemView.setForegroundGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        BitmapViewHolder photoViewHolder = new FileViewHolder(itemView, this);
        itemView.setOnClickListener(photoViewHolder);
        // Every cell image uses scale type 2 regardless of viewType.
        photoViewHolder.imageView.setScaleType((byte) 2);
        return photoViewHolder;
    }
}
