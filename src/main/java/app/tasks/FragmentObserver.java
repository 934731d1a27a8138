package app.tasks;

import androidx.lifecycle.Observer;

import java.util.List;

import app.browser.MassStorageFragment;

/**
 * A LiveData observer that hands each value to its fragment; kind tells which fragment and how.
 * Kind 6: the LUN/partition rows of a MassStorageFragment's scan (null: the interface could not
 * be opened, so the pane closes).
 */
public final class FragmentObserver implements Observer {
    public final int kind;
    public final Object fragment;

    public FragmentObserver(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object value) {
        switch (kind) {
            case 6:
            default: {
                MassStorageFragment target = (MassStorageFragment) fragment;
                if (value == null) {
                    target.closeDetailPane();
                    return;
                }
                target.adapter.clear();
                target.adapter.addAll((List) value);
                return;
            }
        }
    }
}
