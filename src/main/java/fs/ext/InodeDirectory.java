/*
 * Marks an inode-backed node as a directory; everything else comes from InodeFile.
 */
package fs.ext;

import app.bits.Directory;
import app.bits.FileNode;

public final class InodeDirectory extends InodeFile implements Directory {
    public InodeDirectory(ExtFileSystem fileSystem, FileNode parentFile, Inode inode, String name) {
        super(fileSystem, parentFile, inode, name);
    }
}
