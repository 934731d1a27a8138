package app.browser;

import app.dialog.CompatActivity;
import app.dialog.CompatDialog;

public final class BackPressDialog extends CompatDialog {
    public final ActionDialogFragment owner;

    public BackPressDialog(ActionDialogFragment actionDialogFragment, CompatActivity activity, int i) {
        super(activity, i);
        this.owner = actionDialogFragment;
    }

    @Override
    public final void onBackPressed() {
        // Back presses go to the owning fragment first; the dialog handles them only if the owner
        // declines.
        if (!this.owner.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
