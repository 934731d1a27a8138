/*
 * Shows queued dialog fragments on the attached activity when run, then empties the queue. If the
 * activity is null or finishing, nothing is shown and the items stay queued for a later run.
 */
package app.ui;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/** Shows the pending mount dialogs on the current activity. */
public final class PendingMountRunnable implements Runnable {
    public final ArrayList pending = new ArrayList(2);
    public Activity activity;

    @Override
    public final synchronized void run() {
        if (null != activity && !activity.isFinishing()) {
            for (Object o : pending) {
                final PendingFragment f = (PendingFragment) o;
                // Any activity other than FragmentActivity fails here when there is something
                // pending.
                if (!(activity instanceof FragmentActivity)) {
                    throw new RuntimeException("Requires FragmentActivity");
                }
                final FragmentManager fragmentManager =
                        ((FragmentActivity) activity).getSupportFragmentManager();
                // An item is skipped if a fragment with this tag is already present; skipped items
                // are still removed by the clear below.
                if (fragmentManager.findFragmentByTag("alreadyMounted") == null) {
                    f.fragment.show(fragmentManager, "alreadyMounted");
                }
            }
            pending.clear();
        }
    }
}
