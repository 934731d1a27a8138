/*
 * Root node used when mount reads the tree straight from the file system; its name is the
 * separator, not the last part of its document id.
 */
package app.colors;

import app.bits.RootNode;
import app.storage.VirtualFile;

import java.io.File;

public final class FileRootNode extends LocalFileNode implements RootNode {
    public FileRootNode(SafFileSystem fileSystem, LocalFileNode parent, String path, File file) {
        super(fileSystem, parent, path, file);
    }

    @Override
    public final String getName() {
        return VirtualFile.SEPARATOR;
    }
}
