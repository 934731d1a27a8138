package app.browser;

/**
 * A button that a fragment hosted in ActionDialogFragment offers: its id and label.
 */
public final class DialogAction {
    public final int id;
    public final String label;

    public DialogAction(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
