/*
 * Reads a fixed-length slice of a VirtualFile, starting at a byte offset, into memory. It offers
 * no file descriptor, because the slice is not a whole file.
 */
package app.storage;

import app.font.compat.TypefaceCompatHelper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class EmbeddedSource implements DataSource {
    public final VirtualFile file;
    public final long offset;
    public final int length;

    public EmbeddedSource(VirtualFile file, long offset, int length) {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final byte[] readBytes() throws IOException {
        int len = length;
        // Caps reads at 1 << 26 = 67,108,864 bytes (64 MiB) before any file is opened.
        if (len > (1 << 26)) throw new IOException("File exceeds MAX size for byte[]");
        // try-with-resources closes the channel even when positioning or reading fails.
        try (FileChannel ch = file.openChannel()) {
            ch.position(offset);

            return TypefaceCompatHelper.readFully(ch, len);
        }
    }

    @Override
    public final byte getType() {
        return 1;
    }

    @Override
    public final int getFlags() {
        return 0;
    }

    @Override
    public final FileDescriptor getFileDescriptor() {
        return null;
    }

    @Override
    public final String toString() {
        return "Embedded{file=" + file.getName() + ", off=" + offset + ", len=" + length + "}";
    }
}
