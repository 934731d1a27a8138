package app.browser;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import app.alert.DialogBuilder;
import app.compat.CompatActivity;
import app.compat.DialogParams;

public class ConfirmDialogFragment extends DialogFragment {

    @Override
    public final Dialog y0() {
        CompatActivity activity = o0();

        DialogBuilder builder = new DialogBuilder(activity);
        DialogParams params = (DialogParams) builder.params;
        params.iconId = android.R.drawable.ic_dialog_info;
        params.title = params.context.getText(R.string.title_storage_settings);
        params.message = params.context.getText(R.string.dialog_permisson_storage);
        // Index 3 falls into the default branch of DialogClickListener, which opens the storage
        // settings through the host activity.
        DialogClickListener listener = new DialogClickListener(this, 3);
        params.positiveText = params.context.getText(android.R.string.ok);
        params.positiveListener = listener;
        params.negativeText = params.context.getText(android.R.string.cancel);
        // Cancel has no listener of its own.
        params.negativeListener = null;

        return builder.create();
    }
}
