package app.colors;

import android.os.ParcelFileDescriptor;

import app.fileid.FileIdReader;
import app.storage.FileId;
import app.storage.HasFile;
import app.storage.LocalFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.channels.FileChannel;

/**
 * Keeps the file's id and modification time in memory after the first read.
 */
public class LocalFileNode extends DocumentNode implements HasFile {
    public final File file;

    public static FileIdReader idCache = new FileIdReader(5);
    public long cachedId;
    public long cachedModified;

    public LocalFileNode(SafFileSystem fs, LocalFileNode parent, String name, File file) {
        super(fs, parent, name);

        this.cachedId = -1;
        // -1 marks an id not yet looked up, and Long.MIN_VALUE marks an unread timestamp.
        this.cachedModified = -9223372036854775808L;
        this.file = file;
    }

    @Override
    public final DocumentNode createChild(String str) {
        return new LocalFileNode((SafFileSystem) this.cache, this, childPath(str), new File(this.file, str));
    }

    @Override
    public final ParcelFileDescriptor openDescriptor() throws FileNotFoundException {
        return ParcelFileDescriptor.open(this.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final long getSize() {
        return this.file.length();
    }

    @Override
    public final boolean exists() {
        return this.file.exists();
    }

    @Override
    public final long getId() {
        if (this.cachedId == -1) {
            // One lookup fills both fields, so getTimestamp then needs no file access. If the
            // lookup returns -1, it repeats on every call.
            FileId fileId = idCache.resolveId(this);
            this.cachedId = fileId.inode;
            this.cachedModified = fileId.modifiedTime;
        }
        return this.cachedId;
    }

    @Override
    public final boolean isDirectory() {
        return this.file.isDirectory();
    }

    @Override
    public final FileChannel openChannel() {
        try {
            // Closing the channel closes the stream. A missing file surfaces as an undeclared
            // FileNotFoundException.
            return new FileInputStream(this.file).getChannel();
        } catch (FileNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final FileDescriptor getFileDescriptor() throws FileNotFoundException {
        return LocalFile.openFileDescriptor(this.file);
    }

    @Override
    public final long getTimestamp() {
        if (this.cachedModified == -9223372036854775808L) {
            // A missing file reports 0, and that 0 stays cached.
            this.cachedModified = getFile().lastModified();
        }
        return this.cachedModified;
    }

    @Override
    public final File getFile() {
        return this.file;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
