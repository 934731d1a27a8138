/*
 * Passes the back key to the owning ActionDialogFragment first, and dismisses the dialog the
 * default way only when the owner's onBackPressed returns false.
 */
package app.browser;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

public final class BackPressDialog extends AppCompatDialog {
    public final ActionDialogFragment owner;

    public BackPressDialog(ActionDialogFragment actionDialogFragment, Context activity, int i) {
        super(activity, i);
        this.owner = actionDialogFragment;
    }

    @Override
    public final void onBackPressed() {
        if (!this.owner.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
