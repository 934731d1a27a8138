/*
 * Wraps another DataSource with a read-through byte cache whose storage subclasses supply through
 * loadCached and cacheBytes. readBytes and getType check the cache first and fall back to the
 * wrapped source.
 */
package app.storage;

import app.media2.BaseMediaFile;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class CachingSource implements DataSource {
    public final BaseMediaFile cache;
    public final DataSource source;

    public CachingSource(BaseMediaFile file, DataSource src) {
        cache = file;
        source = src;
    }

    @Override
    public final byte[] readBytes() throws IOException {
        // A null from loadCached means a miss; a null from the source is not stored, so the next
        // call reads the source again.
        byte[] bytes = loadCached();
        if (bytes == null) {
            bytes = source.readBytes();
            if (bytes != null) {
                cacheBytes(bytes);
            }
        }
        return bytes;
    }

    public abstract byte[] loadCached();
    public abstract void cacheBytes(byte[] bytes);

    @Override
    public final byte getType() {
        byte[] bytes = loadCached();
        return bytes == null ? source.getType() : 2;
    }

    @Override
    public final int getFlags() {
        return 0;
    }

    @Override
    public final FileDescriptor getFileDescriptor() throws FileNotFoundException {
        return source.getFileDescriptor();
    }
}
