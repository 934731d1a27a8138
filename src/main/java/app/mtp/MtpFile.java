package app.mtp;

import app.bits.FileNode;

/**
 * A file or folder of an MTP storage: the node of one object. A new file (a PendingObject) does
 * not exist until its bytes are sent.
 */
public final class MtpFile extends FileNode {
    public final MtpObject object;

    public MtpFile(MtpObject object, MtpFileSystem fs, FileNode parent) {
        super(fs, parent, object.handle);
        this.object = object;
    }

    @Override
    public final boolean exists() {
        return object.handle != -1;
    }

    @Override
    public final long getId() {
        return object.handle;
    }

    @Override
    public final String getName() {
        return object.name;
    }

    @Override
    public final boolean isDirectory() {
        return object.isFolder();
    }

    @Override
    public final long getSize() {
        return object.size;
    }

    @Override
    public final long getModified() {
        return object.date == null ? 0 : object.date.getTime();
    }

    @Override
    public final long getTimestamp() {
        return getModified();
    }

    @Override
    public final boolean isHidden() {
        return object.name.startsWith(".");
    }

    @Override
    public final boolean isVirtual() {
        return false;
    }
}
