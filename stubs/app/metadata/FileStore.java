package app.metadata;

import java.io.File;

/**
 * Stand-in for Crashlytics' file store: one folder per session under a root folder.
 */
public class FileStore {
    public final File root;

    public FileStore(File root) {
        this.root = root;
    }

    public File getSessionFile(String sessionId, String name) {
        File dir = new File(root, sessionId);
        dir.mkdirs();
        return new File(dir, name);
    }
}
