package app.browser;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Dialog listing sort options; a choice is passed on to the hosting activity.
 */
public class SortDialogFragment extends androidx.fragment.app.m_2
        implements SortSelectionListener
{

    @Override
    public final void onSortSelected(int currentSort, int direction) {
        e.k_2 activity = H();
        // If the activity doesn't implement the listener the choice is dropped, yet x0(false,
        // false) still runs.
        if (activity instanceof SortSelectionListener) {
            SortSelectionListener listener = (SortSelectionListener) activity;
            listener.onSortSelected(currentSort, direction);
        }
        x0(false, false);
    }

    @Override
    public final Dialog y0() {
        H.j_2 builder = new H.j_2(H());
        e.d_2 params = (e.d_2) builder.v;
        RecyclerView view = new RecyclerView(J(), null);

        // Arguments must hold "currentSort" and "types"; a missing "currentSort" reads as 0, which
        // matches no type.
        BaseBundle args = this.y;
        Resources resources = M();
        TypedValue value = new TypedValue();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int defaultPadding;
        // The padding falls back to the fixed value when the theme attribute doesn't resolve.
        if (J().getTheme().resolveAttribute(2130968945, value, true)) {
            defaultPadding = TypedValue.complexToDimensionPixelOffset(value.data, displayMetrics);
        } else {
            defaultPadding = TypedValue.complexToDimensionPixelOffset(22, displayMetrics);
        }
        view.setPadding(defaultPadding, 0, defaultPadding, 0);
        view.setAdapter(new SortOptionAdapter(args.getInt("currentSort"), this,
                args.getIntArray("types")));
        view.setLayoutManager(new LinearLayoutManager(1));

        params.e = params.a.getText(R.string.sort_menu_title);
        params.d = t0.q_2.a(M(), R.drawable.app_icon, null);
        params.r = view;
        // There is only a cancel button; a sort is picked through the row buttons.
        params.j = params.a.getText(android.R.string.cancel);
        params.k = null;

        return builder.b();
    }
}
