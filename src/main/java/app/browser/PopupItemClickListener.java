/*
 * Handles a pick in a popup list. When the owner activity is an UnmountHandler, the chosen adapter
 * item, read as a TrackInfo, goes to MainActivity.unmountVolume and the dialog is dismissed.
 * Otherwise the click does nothing.
 */
package app.browser;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public final class PopupItemClickListener implements AdapterView.OnItemClickListener {
    public final androidx.fragment.app.FragmentActivity owner;
    public final ArrayAdapter adapter;
    public final androidx.appcompat.app.AlertDialog dialog;

    public PopupItemClickListener(androidx.fragment.app.FragmentActivity owner, ArrayAdapter adapter, androidx.appcompat.app.AlertDialog dialog) {
        this.owner = owner;
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        if (owner instanceof UnmountHandler) {
            ((MainActivity) (UnmountHandler) owner).unmountVolume(
                    (TrackInfo) adapter.getItem(position));
            dialog.dismiss();
        }
    }
}
