/*
 * Shows or hides the owner's progress bar when run. BaseMediaFragment.postVisibility submits it
 * through the fragment's task queue.
 */
package app.browser;

import android.view.View;

public final class VisibilityRunnable implements Runnable {
    public final boolean visible;
    public final BaseMediaFragment owner;

    public VisibilityRunnable(BaseMediaFragment owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public final void run() {
        owner.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
