/*
 * Adapter for NavItem rows that selects a row layout per view type and reports each item's int id
 * from n.
 */
package app.browser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.internal.measurement.d2_2;

public final class ItemAdapter2 extends d2_2 {
    @Override
    public final ItemViewHolder2 g(ViewGroup parent, int type) {
        final int layoutId;
        switch (type) {
            case 0:
                layoutId = R.layout.nav_item_name;
                break;
            case 2:
                layoutId = R.layout.nav_item_graph;
                break;
            default:
                layoutId = R.layout.nav_item_text;
                break;
        }
        final View root = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ImageTextHolder(root);
    }

    public ItemAdapter2(int initialViewType) {
        super(initialViewType);
    }

    @Override
    public final int n(Object value) {
        return ((NavItem) value).id;
    }
}
