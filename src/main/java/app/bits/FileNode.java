package app.bits;

import app.storage.FileUtils;
import app.storage.VirtualFile;
import app.text.ErrorMessages;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Base for files and folders of an AbstractFileSystem. Its key doubles as the lock key and the
 * child-cache key, so getKey must stay stable while a lock is held.
 */
public abstract class FileNode implements VirtualFile, CacheOwner {

    public final AbstractFileSystem cache;

    public final FileNode parent;
    public long fileId;
    public long size;

    /**
     * New FileNode
     *
     * @param fs     FS
     * @param parent Parent of this node
     */
    public FileNode(AbstractFileSystem fs, FileNode parent, long fileId) {

        super();
        this.cache = fs;
        this.parent = parent;
        this.fileId = fileId;
    }

    @Override
    public final long getFreeSpace() {

        return cache.getFreeSpace();
    }

    @Override
    public final long getTotalSpace() {

        return cache.getTotalSpace();
    }

    @Override
    public String getCanonicalPath() {

        return FileUtils.pathOf(this);
    }

    @Override
    public long getModified() {

        return fileId;
    }

    /**
     * A node that does not exist yet is keyed by its parent's key plus its name, so lookups before
     * and after creation agree on a name. This recurses up the parents, so a missing node needs an
     * existing ancestor.
     */
    @Override
    public Object getKey() {

        if (!exists()) {
            return new NameKey(getParentNode().getKey(), getName());
        }
        return getIdentity();
    }

    /**
     * Return the parent file node
     *
     * @return FileNode
     */
    public FileNode getParentNode()
    {
        return parent;
    }

    @Override
    public VirtualFile getParent() {
        return getParentNode();
    }

    @Override
    public final VirtualFile[] getChildren() {
        return listChildren();
    }

    /**
     * Return an identifier for this node so that duplicate nodes can be detected
     *
     * @return Object
     */
    public Object getIdentity() {

        return getId();
    }

    /**
     * Open a read channel to the file
     *
     * @return FileChannel
     */
    @Override
    public FileChannel openChannel() {
        return openChannel(1);
    }

    /**
     * Open a writable channel to the file
     *
     * @return java.nio.channels.FileChannel
     */
    public FileChannel openWriteChannel()
            throws IOException {

        if (isReadOnly()) {
            throw new IOException("Read Only");
        }

        return openChannel(2);
    }

    /**
     * Open a channel to the file
     *
     * @param mode I/O mode flags
     * @return FileChannel
     */
    public FileChannel openChannel(int mode) {

        return cache.openChannel(this, mode);
    }

    /**
     * Return if this filesystem is read-only or not
     */
    public boolean isReadOnly() {

        return cache.isWriteProtected();
    }

    /**
     * Return a list of file nodes for all child nodes
     *
     * @return FileNode[]
     */
    @Override
    public final FileNode[] listChildren() {

        AbstractFileSystem afs = cache;

        if (!exists()) {
            return new FileNode[0];
        }

        FileNode[] children;

        // Lock on this node.
        synchronized (afs.acquireLock(this)) {

            try {

                // Check if the child list of this node is in the cache

                CacheKey key = new CacheKey(getKey());
                children = (FileNode[]) afs.nodeCache.get(key);
                if (children != null) {
                    afs.nodeCache.put(key, children);
                }

                // Not in the cache, read the children from the file system
                if (children == null) {

                    children = afs.readChildren(this);

                    if (children != null) {

                        // Add the child file information to the cache

                        afs.putCachedChildren(this, children);
                    }
                }
            }
            finally {

                // Release the lock on this node
                afs.releaseLock(this);
            }
        }
        return children;
    }

    @Override
    public long getTimestamp() {

        return size;
    }

    @Override
    public final boolean isLocal() {

        return isCaseSensitive(1);
    }

    @Override
    public boolean isCaseSensitive(int mode) {

        AbstractFileSystem fs = cache;
        return switch (mode) {
            case 1 -> fs.isReadOnly();
            case 2 -> fs.isCaseSensitive();
            default -> false;
        };
    }

    /**
     * Resolve a child file by name, from the child list or from the file system
     *
     * @param name String
     * @return VirtualFile
     */
    @Override
    public final VirtualFile resolveChild(String name)
            throws IOException {

        FileNode[] children;
        AbstractFileSystem fs = cache;

        // Search the current child list for the required file
        if (exists() &&
                (children = listChildren()) != null) {

            // Matching follows the file system's case sensitivity, so the same rule applies here
            // as when adding to the cache.
            int idx = FileUtils.indexOfName(children, name, fs.isCaseSensitive());
            if (idx != -1) {
                return children[idx];
            }
        }

        if (name == null || !FileSystem.NAME_PATTERN.matcher(name).matches()) {
            throw new IOException(ErrorMessages.concat("Invalid File Name '", name, "'"));
        }

        return fs.createChild(this, name);
    }

    /**
     * Show file/directory details
     *
     * @return String
     */
    @Override
    public String toString() {

        if (isDirectory()) {
            return getName();
        }
        return getName() + "-" + getSize();
    }
}
