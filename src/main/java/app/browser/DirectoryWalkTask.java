/*
 * Replays an earlier scan's results for a newly set listener, breadth first from the root, one
 * directory per call. ScanTask.run keeps calling it until pendingDirs empties, and a changed
 * listener or an I/O error empties it at once.
 */
package app.browser;

import app.storage.VirtualFile;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.Callable;

public final class DirectoryWalkTask implements Callable<VirtualFile> {
    /**
     * Compared on each call with the scanner's current listener; once they differ, the walk is
     * abandoned.
     */
    public final ScanListener listener;
    public final ArrayDeque<VirtualFile> pendingDirs;
    public final MediaScanner scanner;

    public DirectoryWalkTask(MediaScanner scanner) {
        this.scanner = scanner;
        listener = scanner.listener;
        pendingDirs = new ArrayDeque<>(Arrays.asList(new VirtualFile[]{scanner.root}));
    }

    @Override
    public VirtualFile call() {
        if (scanner.listener != listener) {
            pendingDirs.clear();
            return null;
        }
        VirtualFile directory = pendingDirs.pollFirst();
        if (directory != null) {
            Byte registeredFlags;
            synchronized (scanner.lock) {
                registeredFlags = scanner.flags.get(directory.getId());
            }
            // Null means the directory is unscanned or was dropped as empty by the finished scan;
            // zero means nothing was found in or below it.
            if (registeredFlags != null && registeredFlags != 0) {
                try {
                    VirtualFile[] children = directory.getChildren();
                    if (children != null) {
                        // Low bits are media found directly in this directory. A high-bit entry
                        // such as 0x80 is a negative byte, yet the shift below sign-extends it to
                        // 0xFFFFFFF8, whose low four bits still read 8.
                        if ((registeredFlags & scanner.listenerFlags) != 0) {
                            listener.onFilesFound(children);
                        }
                        // the upper four bits mark media somewhere below this directory
                        if (((registeredFlags >> 4) & scanner.listenerFlags) != 0) {
                            for (VirtualFile child : children) {
                                if (child.isDirectory()) {
                                    pendingDirs.add(child);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // One I/O error ends the whole walk. Volumes throw their read errors without
                    // declaring them; anything else goes on up.
                    if (!(e instanceof IOException)) throw e;
                    listener.onError((IOException) e);
                    pendingDirs.clear();
                }
            }
        }
        // ScanTask ignores this result and watches pendingDirs instead.
        return directory;
    }
}
