/*
 * Creates a BaseMediaFile for a given VirtualFile.
 */
package app.media2;

import app.storage.VirtualFile;

public interface ParserFactory {
    BaseMediaFile create(VirtualFile file);
}
