/*
 * Builds a one-button alert dialog from fragment arguments. The static factory packs the title,
 * the message and the platform alert icon id into a Bundle, and onCreateDialog reads them back
 * whenever the framework creates the dialog, including after the fragment is recreated.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** Simple dialog with a message and OK button. */
public class AlertDialogFragment extends DialogFragment {
    public static AlertDialogFragment newInstance(String title, String message) {
        // Capacity 3 matches the three entries put below.
        final Bundle bundle = new Bundle(3);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putInt("iconId", android.R.drawable.ic_dialog_alert);
        final AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Arguments must have been set, as newInstance does; without them args is null.
        final BaseBundle args = getArguments();
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("message"));
        // The factory always adds iconId, so this check only matters for instances built with
        // other arguments.
        if (args.containsKey("iconId")) {
            builder.setIcon(args.getInt("iconId"));
        }
        // With a null listener, pressing OK simply dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
