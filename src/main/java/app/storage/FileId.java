/*
 * An immutable pair of an inode number and a modification time, which LocalFile caches as a file's
 * identity.
 */
package app.storage;

public final class FileId {
    public final long inode;
    public final long modifiedTime;

    public FileId(long inode, long modifiedTime) {
        this.inode = inode;
        this.modifiedTime = modifiedTime;
    }

    public FileId(int kind, long inode, long modifiedTime) {
        this.inode = inode;
        this.modifiedTime = modifiedTime;
    }
}
