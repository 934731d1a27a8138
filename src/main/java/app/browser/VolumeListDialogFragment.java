/*
 * Shows the Parcelable volumes passed in the "volumes" argument as a plain text list inside an
 * alert dialog, and hands item clicks to a PopupItemClickListener that receives the activity,
 * adapter and dialog.
 */
package app.browser;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class VolumeListDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_list, null);
        ListView listView = view.findViewById(R.id.list);

        Bundle arguments = getArguments();
        // Arguments must be set and hold "volumes"; each row's text is the item's toString, as
        // ArrayAdapter does with simple_list_item_1.
        ArrayList<Parcelable> infos = arguments.getParcelableArrayList("volumes");

        ArrayAdapter<Parcelable> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, infos);
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.title_storage_settings);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The click listener is attached after create so it can be given the dialog instance
        // itself.
        AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new PopupItemClickListener(activity, adapter, dialog));

        return dialog;
    }
}
