package app.documents;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import java.io.FileNotFoundException;

import app.media2.MediaEntry;

/**
 * The key of a document by its path: equal to the listed entry whose file has that canonical
 * path, so a list's indexOf finds the entry a screen was opened on.
 */
public final class DocumentKey {
    public final String path;

    public DocumentKey(String path, NexusViewerApplication app) throws FileNotFoundException {
        if (path.isEmpty()) {
            throw new FileNotFoundException("No document path");
        }
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaEntry && path.equals(((MediaEntry) other).file.getCanonicalPath());
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
