package app.storage;

import android.system.ErrnoException;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the kernel's stat(2) as FileIdResolver reads it (Robolectric shadow of
 * libcore.io.Linux, registered for every test in robolectric.properties): Robolectric's own stat gives every
 * file inode 0, this one gives the host file's real inode, so each local file keeps its own id.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowFileStat extends ShadowLinux {
    @Implementation
    @Override
    public StructStat stat(String path) throws ErrnoException {
        StructStat stat = super.stat(path);
        long inode;
        try {
            inode = ((Number) Files.getAttribute(Paths.get(path), "unix:ino")).longValue();
        } catch (IOException | UnsupportedOperationException e) {
            return stat;
        }
        return new StructStat(stat.st_dev, inode, stat.st_mode, stat.st_nlink, stat.st_uid, stat.st_gid,
                stat.st_rdev, stat.st_size, stat.st_atime, stat.st_mtime, stat.st_ctime, stat.st_blksize,
                stat.st_blocks);
    }
}
