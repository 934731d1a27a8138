package app.dispatch;

import app.bits.FileSystem;
import app.browser.UsbDeviceFragment;

/**
 * Hands a result to a fragment on its task queue, by kind: 5 gives a USB device screen the file
 * system that was opened for it, which it then shows (runWhenAttached).
 */
public final class DispatchRunnable implements Runnable {
    public final UsbDeviceFragment fragment;
    public final int kind;
    public final FileSystem fileSystem;

    public DispatchRunnable(UsbDeviceFragment fragment, int kind, FileSystem fileSystem) {
        this.fragment = fragment;
        this.kind = kind;
        this.fileSystem = fileSystem;
    }

    @Override
    public void run() {
        fragment.runWhenAttached(fileSystem);
    }
}
