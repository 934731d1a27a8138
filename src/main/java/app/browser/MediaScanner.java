/*
 * Keeps one scan of a volume's tree: flag bytes per directory, running counts, and the ScanTask
 * that fills them on IoExecutor. getInstance reuses the scanner whose rootPath matches the file
 * system's identity; otherwise it stops the old task and starts a new scanner. setListener
 * resubmits the task, which first replays known results to the listener.
 */
package app.browser;

import android.util.LongSparseArray;

import app.bits.CloseListener;
import app.bits.FileSystem;
import app.storage.VirtualFile;

import java.io.File;
import java.io.IOException;

public final class MediaScanner implements CloseListener {
    public static final File ANDROID_DIR = new File("/storage/emulated/0/Android");
    public static MediaScanner instance;
    /**
     * Running totals that ScanTask adds under lock.
     */
    public volatile int fileCount;
    public volatile int imageCount;
    public volatile int videoCount;
    public volatile int musicCount;
    public volatile ScanListener listener;
    public volatile byte listenerFlags;
    public final Object lock;
    public final String rootPath;
    public final ScanTask scanTask;
    public final VirtualFile root;
    /**
     * Maps a directory id to a flag byte, with the low four bits for media found directly in it
     * and the high four for media below; replaced wholesale when the scan ends.
     */
    public LongSparseArray<Byte> flags;

    public static MediaScanner getInstance(FileSystem fileSystem) throws IOException {
        MediaScanner scanner = instance;
        if (scanner != null) {
            if (scanner.rootPath.equals(fileSystem.getIdentity().toString())) {
                return scanner;
            }
            // Clearing running lets the old task finish its current step without resubmitting
            // itself.
            scanner.scanTask.running = false;
        }
        scanner = new MediaScanner(fileSystem);
        instance = scanner;
        return scanner;
    }

    public MediaScanner(FileSystem fileSystem) throws IOException {
        scanTask = new ScanTask(this);
        lock = new Object();
        flags = new LongSparseArray<>();
        rootPath = fileSystem.getIdentity().toString();
        root = fileSystem.getRootDirectory();
        if (root == null) {
            throw new IOException("Null Root: " + fileSystem.getLabel());
        }
        scanTask.dirStack.push(root);
        fileSystem.addListener(this);
        ScanTask scanTask = this.scanTask;
        if (!scanTask.done) {
            System.currentTimeMillis();
            // A fresh task is never done, so construction always starts the scan.
            IoExecutor.getInstance().submit(scanTask, (byte) 54);
        }
    }

    public void setListener(ScanListener listener, byte listenerFlags) {
        this.listener = listener;
        this.listenerFlags = listenerFlags;
        if (listener != null) {
            IoExecutor.getInstance().submit(scanTask, (byte) 54);
        }
    }

    @Override
    public void onClose(FileSystem fileSystem) {
        if (instance != null) {
            String path = fileSystem.getIdentity().toString();
            // Only closing the scanned volume forgets the shared instance; getInstance then builds
            // a new scanner.
            if (rootPath.equals(path)) {
                instance = null;
            }
        }
    }
}
