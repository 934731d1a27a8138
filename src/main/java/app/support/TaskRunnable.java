package app.support;

import app.bits.FileSystem;
import app.browser.MainActivity;
import app.browser.StorageFragment;

/**
 * A job StorageFragment posts to its task queue, by kind: 6 opens a document tree's file system
 * that was just set up (initSafVolume), as a volume of the app.
 */
public final class TaskRunnable implements Runnable {
    public final StorageFragment fragment;
    public final int kind;
    public final FileSystem fileSystem;

    public TaskRunnable(StorageFragment fragment, int kind, FileSystem fileSystem) {
        this.fragment = fragment;
        this.kind = kind;
        this.fileSystem = fileSystem;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) fragment.getActivity();
        // Without an activity nobody will show the volume, so it is closed again.
        if (activity == null) {
            fileSystem.closeAll();
            return;
        }
        activity.openVolume(fileSystem, fragment.getParentFragment());
    }
}
