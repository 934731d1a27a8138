/*
 * Builds a FileId from a POSIX stat of the file and defers to FileIdReader's own lookup when stat
 * fails.
 */
package app.storage;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.system.StructTimespec;

import app.fileid.FileIdReader;

public final class FileIdResolver extends FileIdReader {
    @Override
    public final FileId resolveId(HasFile self) {
        try {
            StructStat stat = Os.stat(self.getFile().getAbsolutePath());
            long time;
            // st_mtim exists only from API 27; it is converted to milliseconds, e.g. tv_sec 5 plus
            // tv_nsec 250,000,000 gives 5,250.
            if (Build.VERSION.SDK_INT >= 27) {
                StructTimespec spec = stat.st_mtim;
                time = spec == null ? self.getFile().lastModified() :
                        spec.tv_sec * 1000 + spec.tv_nsec / 1_000_000L;
            } else {
                time = self.getFile().lastModified();
            }
            return new FileId(stat.st_ino, time);
        } catch (ErrnoException ex) {
            // Any stat error, such as a missing file, goes to the superclass lookup.
            return super.resolveId(self);
        }
    }

    public FileIdResolver(int mode) {
        super(mode);
    }
}
