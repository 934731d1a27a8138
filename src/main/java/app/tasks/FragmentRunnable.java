package app.tasks;

import app.browser.DeviceListFragment;
import app.browser.MediaScanner;
import app.filebrowser.FileCategory;

/**
 * A task run on its fragment's handler; kind tells which fragment and what.
 * Kind 1: a DeviceListFragment's refresh. The rows are redrawn with the scan's counts so far;
 * while the volume scan still runs the refresh comes again 1000 ms later, and once it is done the
 * progress is hidden.
 */
public final class FragmentRunnable implements Runnable {
    public final int kind;
    public final Object fragment;

    public FragmentRunnable(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
            default: {
                DeviceListFragment target = (DeviceListFragment) fragment;
                MediaScanner scanner = target.scanner;
                if (scanner != null) {
                    for (Object item : target.adapter.items) {
                        FileCategory category = (FileCategory) item;
                        category.count = category.id == 0 ? scanner.fileCount
                                : category.id == 1 ? scanner.imageCount
                                : category.id == 2 ? scanner.videoCount : scanner.musicCount;
                    }
                }
                target.adapter.notifyDataSetChanged();
                if (target.scanner != null && !target.scanner.scanTask.done) {
                    target.handler.postDelayed(this, 1000);
                } else {
                    target.postVisibility(false);
                }
                return;
            }
        }
    }
}
