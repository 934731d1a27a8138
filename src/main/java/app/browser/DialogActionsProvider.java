package app.browser;

import android.content.Context;

/**
 * A fragment shown inside ActionDialogFragment that supplies its buttons and tag.
 */
public interface DialogActionsProvider {
    DialogAction[] getButtons(Context context);
    /*** Gets the tag under which the corresponding fragment is added */
    String getProviderTag();
    void setDialog(ActionDialogFragment dialog);
}
