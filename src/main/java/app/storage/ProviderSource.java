/*
 * A DataSource over either a VirtualFile (kind 0) or an in-memory byte array (any other kind),
 * switching on kind in each method. File-backed instances read the whole channel, report type 1
 * and flag whether a descriptor can be obtained. Array-backed instances return the array itself,
 * report type 2 and refuse descriptors.
 */
package app.storage;

import app.font.compat.TypefaceCompatHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class ProviderSource implements DataSource {

    /**
     * Holds a VirtualFile when kind is 0 and a byte[] otherwise; a mismatch fails with
     * ClassCastException on first use.
     */
    public final Object source;
    public final int kind;

    public ProviderSource(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final byte[] readBytes() throws IOException {
        switch (kind) {
            case 0:
                FileChannel ch = ((VirtualFile) source).openChannel();
                if (ch != null) {
                    long len = ch.size();
                    // Files over 1 << 26 = 67,108,864 bytes are refused before the int cast, so
                    // the cast cannot overflow.
                    if (len > (1 << 26)) throw new IOException("File exceeds MAX size for byte[]");
                    return TypefaceCompatHelper.readFully(ch, (int) len);
                } else {
                    try {
                        ByteArrayOutputStream o = new ByteArrayOutputStream(4096 << 3);
                        byte[] array = new byte[4096 << 3];
                        ByteBuffer b = ByteBuffer.wrap(array);
                        for (int read; (read = ch.read(b)) > 0; ) {
                            o.write(array, 0, read);
                            if (o.size() > (1 << 26)) throw new IOException("File exceeds MAX size for byte[]");
                        }
                        return o.toByteArray();
                    } finally {
                        ch.close();
                    }
                }
            default:
                // The stored array is returned as it is, so a caller that modifies it changes what
                // later reads see.
                return (byte[]) source;
        }
    }

    @Override
    public final byte getType() {
        return kind == 0 ? (byte) 1 : (byte) 2;
    }

    @Override
    public final int getFlags() {
        switch (kind) {
            case 0:
                // Flag 1 means the file can supply a descriptor and 2 means it cannot; array
                // sources give 0.
                return (source instanceof FileDescriptorProvider) ? 1 : 2;
            case 1:
            default:
                return 0;
        }
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return "FileProvider{file=" + ((VirtualFile) source).getName() + "}";
            default:
                return "ByteDataSource len=" + ((byte[]) source).length;
        }
    }

    @Override
    public final FileDescriptor getFileDescriptor() throws FileNotFoundException {
        switch (kind) {
            case 0:
                VirtualFile file = (VirtualFile) source;
                // A file that cannot supply a descriptor yields null instead of failing.
                return file instanceof FileDescriptorProvider ? ((FileDescriptorProvider) file).getFileDescriptor() : null;
            default:
                throw sneakyThrow(new IOException("Not Implemented"));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
