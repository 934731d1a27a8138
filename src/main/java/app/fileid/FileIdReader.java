package app.fileid;

import app.storage.FileId;
import app.storage.HasFile;

/**
 * Reads a local file's id (inode) and modification time. This base knows no inode and gives -1
 * (unknown) with the file's lastModified; FileIdResolver reads both with stat.
 */
public class FileIdReader {
    public final int kind;

    public FileIdReader(int kind) {
        this.kind = kind;
    }

    public FileId resolveId(HasFile self) {
        return new FileId(-1L, self.getFile().lastModified());
    }
}
