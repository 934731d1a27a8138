package app.memfd;

import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;

/**
 * Anonymous files in memory (memfd, API 30+), for output that is read back at once.
 */
public final class MemoryFiles {
    private MemoryFiles() {
    }

    public static FileDescriptor create() throws ErrnoException {
        return Os.memfd_create("thumb", 0);
    }
}
