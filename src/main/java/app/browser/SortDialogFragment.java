/*
 * Shows a dialog that lists sort options, one row per type from its arguments, and passes the
 * chosen type and direction to its host activity. The arguments hold an int "currentSort", whose
 * sign gives the direction, and an int array "types". Row clicks come back here through
 * onSortSelected, which relays the choice and closes the dialog.
 */
package app.browser;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class SortDialogFragment extends androidx.fragment.app.DialogFragment
        implements SortSelectionListener
{

    @Override
    public final void onSortSelected(int currentSort, int direction) {
        FragmentActivity activity = getActivity();
        // If the activity doesn't implement the listener the choice is dropped, yet dismiss()
        // still runs.
        if (activity instanceof SortSelectionListener) {
            SortSelectionListener listener = (SortSelectionListener) activity;
            listener.onSortSelected(currentSort, direction);
        }
        dismiss();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        RecyclerView view = new RecyclerView(getContext(), null);

        // getArguments is null when no bundle was set, so callers must supply one with both
        // currentSort and types.
        BaseBundle args = getArguments();
        Resources resources = getResources();
        TypedValue value = new TypedValue();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int defaultPadding;
        // Uses the theme's dialog padding when the attribute resolves, otherwise 22dp; at a
        // density of 2.0 that fallback is 44 pixels.
        if (getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.dialogPreferredPadding, value, true)) {
            defaultPadding = TypedValue.complexToDimensionPixelOffset(value.data, displayMetrics);
        } else {
            defaultPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, displayMetrics);
        }
        view.setPadding(defaultPadding, 0, defaultPadding, 0);
        view.setAdapter(new SortOptionAdapter(args.getInt("currentSort"), this,
                args.getIntArray("types")));
        view.setLayoutManager(new LinearLayoutManager(getContext()));

        builder.setTitle(R.string.sort_menu_title);
        builder.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.app_icon, null));
        builder.setView(view);
        // Cancel only closes the dialog; a choice is made only through the row buttons.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
