/*
 * Null-object DataSource: reads and descriptor requests fail with an IOException, while the type
 * reports 2 and the flags 0.
 */
package app.storage;

import java.io.FileDescriptor;
import java.io.IOException;

public final class EmptySource implements DataSource {
    @Override public final byte[] readBytes() throws IOException {
        throw new IOException("Null Pattern");
    }

    @Override public final byte getType() {
        return 2;
    }

    @Override public final int getFlags() {
        return 0;
    }

    @Override public final FileDescriptor getFileDescriptor() {
        // getFileDescriptor may not declare IOException, so it is thrown unchecked; the leading
        // throw ends the method, since sneakyThrow never returns normally.
        throw sneakyThrow(new IOException("Null Pattern"));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
