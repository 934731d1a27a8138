/*
 * Node for one ext directory entry, pairing its name with a parsed Inode that may be null when the
 * inode could not be read. Size and existence follow symbolic links through Inode.resolveLink.
 * Type, id and timestamp come straight from inode fields, with fixed fallbacks when there is no
 * inode.
 */
package fs.ext;

import app.bits.FileNode;
import app.storage.FileUtils;
import app.storage.VirtualFile;

import java.io.IOException;
import java.util.logging.Level;

import app.logging.Log2;

import app.text.TextFormatter;

public class InodeFile extends FileNode {
    public final Inode inode;
    public final String name;

    public InodeFile(ExtFileSystem fileSystem, FileNode parentFile, Inode inode, String name) {
        super(fileSystem, parentFile, 0L);
        this.inode = inode;
        this.name = name;
        // A null inode is only logged; each accessor below has its own fallback for it.
        if (inode == null) {
            Log2.log(Level.WARNING, TextFormatter.join("Null inode for file: ", name));
        }
    }

    @Override
    public long getSize() {
        Inode inode1 = inode;
        try {
            // Symbolic links report the size of their target, so a link to a 5000-byte file gives
            // 5000.
            if (inode != null && ((inode1.mode & -24576) == -24576)) {
                inode1 = inode1.resolveLink(this, (ExtFileSystem) cache);
            }
            if (inode1 != null) {
                return inode1.size;
            }
            return 0L;
        } catch (Exception e) {
            // only I/O failures are swallowed
            if (!(e instanceof IOException)) {
                throw e;
            }
            return 0;
        }
    }

    @Override
    public boolean isHidden() {
        // Leading-dot names count as hidden. An empty name would throw here.
        return name.charAt(0) == '.';
    }

    @Override
    public String getCanonicalPath() {
        return FileUtils.pathOf(this);
    }

    @Override
    public boolean exists() {
        Inode inode1;
        try {
            inode1 = inode;
            if (inode1 != null && ((inode1.mode & -24576) == -24576)) {
                inode1 = inode1.resolveLink(this, (ExtFileSystem) cache);
            }
            if (inode1 != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // only I/O failures are swallowed
            if (!(e instanceof IOException)) {
                throw e;
            }
            return false;
        }
    }

    @Override
    public long getId() {
        Inode inode1 = inode;
        if (inode1 == null) {
            // With no inode, any nonzero name hash gives a multiple of 2^31, which no positive int
            // inode number equals. A hash of 1 gives 2147483648.
            return ((long) name.hashCode()) << 31;
        }
        return inode1.id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public VirtualFile getParent() {
        return (InodeFile) parent;
    }

    @Override
    public boolean isDirectory() {
        Inode inode1 = inode;
        if (inode1 == null) {
            return false;
        }
        // Bit 0x4000 of the mode marks a directory.
        return (inode1.mode & 0x4000) == 0x4000;
    }

    @Override
    public long getTimestamp() {
        Inode inode1 = inode;
        if (inode1 == null) {
            return 0L;
        }
        // mtime is unsigned seconds, turned into milliseconds.
        return (inode1.mtime & 4294967295L) * 1000;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public String toString() {
        String inodeStr = String.valueOf(inode);
        String hexString = Long.toHexString(cache.getVolumeId());
        return name + " " + inodeStr + " - " + hexString;
    }

    @Override
    public FileNode getParentNode() {
        return (InodeFile) parent;
    }
}
