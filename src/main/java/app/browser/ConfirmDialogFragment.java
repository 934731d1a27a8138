/*
 * Builds an info alert asking the user to open storage settings; its OK button goes through the
 * default branch of DialogClickListener, which opens the settings screen from the host activity.
 */
package app.browser;

import android.app.Dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class ConfirmDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.title_storage_settings);
        builder.setMessage(R.string.dialog_permisson_storage);
        // Index 3 falls to the default branch, which casts the host to this class and its activity
        // to MainActivity.
        DialogClickListener listener = new DialogClickListener(this, 3);
        builder.setPositiveButton(android.R.string.ok, listener);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
