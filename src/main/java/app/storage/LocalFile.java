/*
 * A VirtualFile backed by a java.io.File that also provides descriptors and the raw File. Identity
 * (inode and modification time) is resolved lazily through the shared static idReader and cached
 * per instance. equals and hashCode use only the File, so the fresh wrappers made by getParent,
 * listChildren and resolveChild equal others for the same path but start with empty caches.
 */
package app.storage;

import app.fileid.FileIdReader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public final class LocalFile implements VirtualFile, FileDescriptorProvider, HasFile {

    /**
     * Shared by every instance; replacing it affects later getId calls in all of them.
     */
    public static FileIdReader idReader = new FileIdReader(5);
    public final File file;
    /**
     * -1 marks an unresolved id, so an inode of -1 would be looked up again on every call.
     */
    public long cachedId = -1;
    /**
     * Long.MIN_VALUE marks an unknown timestamp; getId also fills this field with the resolved
     * time.
     */
    public long cachedModified = Long.MIN_VALUE;

    public LocalFile(File file) {
        if (file == null) {
            throw new RuntimeException("Null File");
        }
        this.file = file;
    }

    @Override
    public final File getFile() {
        return file;
    }

    @Override
    public final boolean isLocal() {
        return true;
    }

    @Override
    public final boolean isHidden() {
        return file.isHidden();
    }

    @Override
    public final boolean isVirtual() {
        return false;
    }

    @Override
    public final long getModified() {
        return file.lastModified();
    }

    @Override
    public final long getSize() {
        return file.length();
    }

    @Override
    public final long getId() {
        // One lookup fills both caches, so a later getTimestamp returns the reader's time rather
        // than lastModified.
        if (cachedId == -1) {
            FileId id = idReader.resolveId(this);
            cachedId = id.inode;
            cachedModified = id.modifiedTime;
        }
        return cachedId;
    }

    @Override
    public final long getTimestamp() {
        // Falls back to File.lastModified only when getId has not run yet; the value is then kept
        // even if the file changes.
        if (cachedModified == Long.MIN_VALUE) {
            cachedModified = getFile().lastModified();
        }
        return cachedModified;
    }

    @Override
    public final boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public final boolean isCaseSensitive(int type) {
        // The type argument is ignored; only whether the reported OS name starts with Windows
        // matters.
        return !System.getProperty("os.name").startsWith("Windows");
    }

    @Override
    public final String getCanonicalPath() {
        try {
            return file.getCanonicalPath();
        } catch (IOException ex) {
            // Canonical resolution can fail on I/O, so the absolute path, which needs no file
            // system access, is used instead.
            return file.getAbsolutePath();
        }
    }

    @Override
    public final String getName() {
        return file.getName();
    }

    @Override
    public final VirtualFile getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new LocalFile(parent);
    }

    @Override
    public final VirtualFile[] getChildren() {
        return listChildren();
    }

    @Override
    public final LocalFile[] listChildren() {
        File file = this.file;
        // Yields null for a non-directory, or when listFiles returns null, e.g. on an I/O error.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                LocalFile[] array = new LocalFile[files.length];
                for (int i = 0; i < files.length; i++) {
                    array[i] = new LocalFile(files[i]);
                }
                return array;
            }
        }
        return null;
    }

    @Override
    public final FileChannel openChannel() {
        try {
            // The caller owns the returned channel and must close it; open failures escape
            // unchecked through sneakyThrow.
            return new RandomAccessFile(file, "r").getChannel();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public final VirtualFile resolveChild(String name) {
        return new LocalFile(new File(file, name));
    }

    @Override
    public final FileDescriptor getFileDescriptor() throws FileNotFoundException {
        return openFileDescriptor(file);
    }

    @Override
    public final int hashCode() {
        return file.hashCode();
    }

    @Override
    public final boolean equals(Object that) {
        return this == that ||
                that instanceof LocalFile && file.equals(((LocalFile) that).file);
    }

    @Override
    public final String toString() {
        return file.getName();
    }

    @Override
    public final boolean exists() {
        return file.exists();
    }

    @Override
    public final long getFreeSpace() {
        File file = this.file;
        // File.getFreeSpace returns 0 for a path that does not exist, so the nearest existing
        // ancestor is asked instead, e.g. a not-yet-created /a/new/dir reports the space of /a.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getFreeSpace();
    }

    @Override
    public final long getTotalSpace() {
        File file = this.file;
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getTotalSpace();
    }

    public static FileDescriptor openFileDescriptor(File file) throws FileNotFoundException {
        try {
            if (!file.exists()) throw new FileNotFoundException(file.getName());
            return new RandomAccessFile(file, "r").getFD();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
