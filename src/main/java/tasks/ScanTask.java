package tasks;

import app.bits.FileSystem;
import app.browser.MediaScanner;

import errors.ErrorSink;

import java.io.IOException;

/**
 * Starts the media scan of a volume (its MediaScanner) on the I/O thread; a volume that can't be
 * scanned is reported to the sink.
 */
public final class ScanTask implements Runnable {
    public final FileSystem fileSystem;
    public final ErrorSink sink;

    public ScanTask(FileSystem fileSystem, ErrorSink sink) {
        this.fileSystem = fileSystem;
        this.sink = sink;
    }

    @Override
    public void run() {
        try {
            MediaScanner.getInstance(fileSystem);
        } catch (IOException e) {
            sink.error("Scan Failed.", e);
        }
    }
}
