package app.common;

import app.browser.StorageFragment;

/**
 * A posted job of StorageFragment, by kind: 2 refreshes the storage list (the phone's volumes and
 * the attached USB devices) once after the screen resumed, for volumes mounted in the meantime.
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final StorageFragment fragment;

    public IndexedRunnable(int kind, StorageFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!fragment.isResumed()) return;
        fragment.loadStorageVolumes();
        fragment.scanUsbDevices();
    }
}
