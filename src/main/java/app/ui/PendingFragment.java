package app.ui;

import app.browser.StorageInfoDialog;

/**
 * Container for a dialog fragment that is waiting to be shown.
 */
public final class PendingFragment {
    /**
     * Held until PendingMountRunnable shows it on a live activity.
     */
    public final StorageInfoDialog fragment;
    public PendingFragment(StorageInfoDialog fragment) {
        this.fragment = fragment;
    }

}
