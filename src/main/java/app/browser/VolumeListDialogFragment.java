package app.browser;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.alert.DialogBuilder;
import app.compat.AppDialog;
import app.compat.CompatActivity;
import app.compat.DialogParams;

public class VolumeListDialogFragment extends DialogFragment {

    @Override
    public final Dialog y0() {
        CompatActivity activity = o0();

        // The list layout is inflated without a parent because the dialog builder takes the view.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_list, null);
        ListView listView = view.findViewById(R.id.list);

        Bundle arguments = y;
        ArrayList<Parcelable> infos = arguments.getParcelableArrayList("volumes");

        // Each parcelable is shown through its toString() text, one per row.
        ArrayAdapter<Parcelable> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, infos);
        listView.setAdapter(adapter);

        DialogBuilder builder = new DialogBuilder(activity);
        DialogParams params = (DialogParams) builder.params;
        params.iconId = android.R.drawable.ic_dialog_info;
        params.title = params.context.getText(R.string.title_storage_settings);
        params.view = view;
        params.negativeText = params.context.getText(android.R.string.cancel);
        params.negativeListener = null;
        AppDialog dialog = builder.create();
        // The click listener is set after create() because it needs the finished dialog.
        listView.setOnItemClickListener(new PopupItemClickListener(activity, adapter, dialog));

        return dialog;
    }
}
