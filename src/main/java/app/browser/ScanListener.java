/*
 * Receives listings with matching media, read errors and completion from a scan.
 */
package app.browser;

import app.storage.VirtualFile;

import java.io.IOException;

public interface ScanListener {
    void onFinished();

    void onFilesFound(VirtualFile[] files);

    void onError(IOException error);
}
