/*
 * Stand-in for play-services-measurement (not served by Maven): the upload task.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.List;

/** Uploads the queued data of its service (here: the queue is emptied; nothing is sent). */
public final class UploadTask {
    public final Object host;
    public final Uploader uploader = new Uploader();
    public boolean initialized = true;

    public UploadTask(Object host) {
        this.host = host;
    }

    public void assertInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
    }

    /** The queue of data waiting for upload. */
    public static final class Uploader {
        public final List<Object> queue = new ArrayList<>();

        public synchronized void flush() {
            queue.clear();
        }
    }
}
