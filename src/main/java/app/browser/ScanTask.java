/*
 * Scans a volume breadth first, one directory per run, resubmitting itself to IoExecutor until the
 * queue empties or running is cleared. Each scanned directory's own media kinds go into the low
 * four bits of its flag byte and are ORed into the high four bits of every ancestor up to the
 * root. When the listener changes, runs first drive a DirectoryWalkTask replay. At the end, zero
 * entries are dropped and onFinished fires.
 */
package app.browser;

import android.os.Environment;
import android.util.LongSparseArray;

import app.colors.DocumentNode;
import app.media.ImageUtils;
import app.media2.FileTypeRegistry;
import app.storage.LocalFile;
import app.storage.VirtualFile;

import java.io.IOException;
import java.util.ArrayDeque;

public final class ScanTask implements Runnable {
    /**
     * push adds at the head and run takes from the tail, so directories come out in the order they
     * were found.
     */
    public final ArrayDeque dirStack;
    public final MediaScanner scanner;
    public ScanListener listener;
    public volatile boolean done;
    /**
     * Cleared by MediaScanner.getInstance to stop the chain; the next run then skips resubmitting
     * and sets it back.
     */
    public volatile boolean running = true;
    /**
     * How many entries in flags are zero, that is with nothing found in or below yet; it sizes the
     * compacted array at the end.
     */
    public int pendingCount;
    public DirectoryWalkTask walker;

    public ScanTask(MediaScanner scanner) {
        this.scanner = scanner;
        dirStack = new ArrayDeque();
    }

    public boolean shouldSkip(VirtualFile file) {
        // Skips nameless and dot-named entries, the Android data directory in both its document
        // and local forms, and any directory already in flags.
        String name = file.getName();
        return name.length() == 0 || name.charAt(0) == '.' ||
                (file instanceof DocumentNode && "primary:Android".equals(((DocumentNode) file).path)) ||
                (file instanceof LocalFile && MediaScanner.ANDROID_DIR.equals(((LocalFile) file).file)) ||
                (scanner.flags.indexOfKey(file.getId()) >= 0);
    }

    public void scanDirectory(VirtualFile directory, ScanListener listener) {
        try {
            VirtualFile[] children = directory.getChildren();
            // An empty or null listing adds no flags entry.
            if (children == null || children.length == 0) return;

            boolean isInMusicDir;
            VirtualFile current = directory;
            // Walks up to the ancestor just below the root; the directory counts as inside the
            // music tree when that top-level name equals Environment.DIRECTORY_MUSIC, ignoring
            // case. The root has no parent and yields false.
            while (true) {
                if (scanner.root.equals(current.getParent())) {
                    isInMusicDir = Environment.DIRECTORY_MUSIC.equalsIgnoreCase(current.getName());
                    break;
                }
                current = current.getParent();
                if (current == null) {
                    isInMusicDir = false;
                    break;
                }
            }

            synchronized (scanner.lock) {
                boolean hasNomedia = false;
                int imageCount = 0, videoCount = 0;
                long audioCount = 0, documentCount = 0;

                // Once a .nomedia entry is seen, file counting stops and the counts are discarded,
                // so the directory's files add nothing; subdirectories are still queued.
                for (VirtualFile child : children) {
                    if (child.isHidden()) continue;
                    if (child.isDirectory()) {
                        if (!shouldSkip(child)) {
                            dirStack.push(child);
                        }
                    } else if (!hasNomedia) {
                        String name = child.getName();
                        if (".nomedia".equals(name)) {
                            hasNomedia = true;
                        } else {
                            byte typeCode;
                            String ext = ImageUtils.getExtension(name);
                            // A GIF with a Netscape loop counts as video (2), any other GIF as
                            // image (1), and an unreadable one as nothing.
                            if ("gif".equals(ext)) {
                                try {
                                    typeCode = (byte) (ImageUtils.hasNetscapeLoop(child) ? 2 : 1);
                                } catch (IOException e) {
                                    typeCode = 0;
                                }
                            } else {
                                typeCode = FileTypeRegistry.typeCodeOf(ext);
                            }
                            // images inside the Music folder are not counted
                            if (isInMusicDir && (typeCode & 1) != 0) continue;
                            switch (typeCode) {
                                case 1: imageCount++; break;
                                case 2: videoCount++; break;
                                case 4: audioCount++; break;
                                case 8: documentCount++; break;
                            }
                        }
                    }
                }

                // fileCount counts every child, hidden entries and directories included.
                scanner.fileCount += children.length;
                byte foundFlags = 0;
                if (!hasNomedia) {
                    if (imageCount != 0) {
                        foundFlags = 1;
                        scanner.imageCount += imageCount;
                    }
                    scanner.videoCount += videoCount;
                    scanner.musicCount += audioCount;
                    if (videoCount != 0) foundFlags |= 2;
                    if (audioCount != 0) foundFlags |= 4;
                    if (documentCount != 0) foundFlags |= 8;

                    // Example: images and video give 3, so each ancestor up to the root gets 0x30
                    // ORed in; an ancestor that held 0 stops being pending.
                    if (foundFlags != 0) {
                        int pendingDelta = 0;
                        MediaScanner s = scanner;
                        VirtualFile node = directory;
                        while (true) {
                            node = node.getParent();
                            if (node == null) break;
                            Byte existing = s.flags.get(node.getId());
                            if (existing == null) existing = 0;
                            else if (existing == 0) pendingDelta--;
                            s.flags.put(node.getId(), (byte) (existing | (foundFlags << 4)));
                            if (node.equals(s.root)) break;
                        }
                        pendingCount += pendingDelta;
                        // Children are reported live only when a found kind matches the listener's
                        // flags.
                        if (listener != null && (scanner.listenerFlags & foundFlags) != 0) {
                            listener.onFilesFound(children);
                        }
                    }
                }

                // A directory first seen with nothing found becomes a pending zero entry; an
                // existing zero entry that now has media stops being one.
                Byte stored = scanner.flags.get(directory.getId());
                if (stored == null) {
                    if (foundFlags == 0) pendingCount++;
                } else {
                    directory.getCanonicalPath();
                    if (stored == 0 && foundFlags != 0) {
                        pendingCount--;
                    }
                    foundFlags |= stored;
                }
                scanner.flags.put(directory.getId(), foundFlags);
            }
        } catch (Exception e) {
            // Volumes throw their read errors without declaring them; anything else goes on up.
            if (!(e instanceof IOException)) throw e;
            if (listener != null) listener.onError((IOException) e);
        }
    }

    @Override
    public void run() {
        // A new listener from MediaScanner.setListener starts a fresh replay walk; a cleared
        // listener leaves any walk to end itself on its next call.
        ScanListener currentListener = scanner.listener;
        if (currentListener != listener) {
            listener = currentListener;
            if (currentListener != null) {
                walker = new DirectoryWalkTask(scanner);
            }
        }

        if (walker != null) {
            walker.call();
            // While the walk has directories left, the task resubmits and returns, so scanning
            // waits until the replay ends.
            if (!walker.pendingDirs.isEmpty()) {
                IoExecutor.getInstance().submit(scanner.scanTask, (byte) 54);
                return;
            }
            walker = null;
        }

        // A finished scan only tells the current listener and stops, without resubmitting.
        if (scanner.scanTask.done) {
            ScanListener finishedListener = scanner.listener;
            if (finishedListener != null) finishedListener.onFinished();
            return;
        }

        VirtualFile current = (VirtualFile) dirStack.pollLast();
        if (current != null) {
            scanDirectory(current, currentListener);
        }

        if (dirStack.isEmpty()) {
            synchronized (scanner.lock) {
                // Example: 10 entries of which 4 are pending leaves room for the 6 non-zero
                // entries kept.
                LongSparseArray newFlags = new LongSparseArray(scanner.flags.size() - pendingCount);
                for (int i = 0; i < scanner.flags.size(); i++) {
                    Byte flag = (Byte) scanner.flags.valueAt(i);
                    if (flag != 0) {
                        newFlags.put(scanner.flags.keyAt(i), flag);
                    }
                }
                scanner.flags = newFlags;
            }
            pendingCount = 0;
            done = true;
            ScanListener finishedListener = scanner.listener;
            if (finishedListener != null) {
                finishedListener.onFinished();
            }
            System.currentTimeMillis();
        }

        if (running) {
            IoExecutor.getInstance().submit(this, (byte) 54);
        } else {
            running = true;
        }
    }
}
