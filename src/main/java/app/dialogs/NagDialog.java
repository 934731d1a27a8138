package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.lanmebex.nexususb.viewer.R;

import app.ui.AlertDialogFragment;

/**
 * The reminder NexusUsbViewerActivity shows at most once a week: the app's name, a message and
 * an OK button.
 */
public final class NagDialog extends AlertDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() == null) {
            Bundle args = new Bundle(2);
            args.putString("title", getString(R.string.app_name));
            args.putString("message", getString(R.string.nag_message));
            setArguments(args);
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
