/*
 * Exposes a volume rooted at a local directory as a FileSystem. The root LocalFile is created on
 * first request and recorded in the static cache, which maps it back to this volume. Close
 * listeners are kept without duplicates, and each is told once when closeAll runs. mount only
 * checks that the root can be listed.
 */
package app.colors;

import app.bits.CloseListener;
import app.bits.FileSystem;
import app.bits.LockHandler;
import app.storage.LocalFile;
import app.storage.VirtualFile;
import app.volumes.BaseVolume;

import com.google.android.gms.internal.measurement.d2_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class StorageVolume2 extends VolumeBase implements FileSystem {
    /**
     * Shared by all instances and only added to in getRootDirectory, keyed by each volume's root
     * LocalFile.
     */
    public static final HashMap cache = new HashMap();
    public LocalFile cachedKey;
    public final ArrayList listeners;

    public StorageVolume2(BaseVolume v) {
        super(v);
        this.listeners = new ArrayList(3);
    }

    @Override
    public final VirtualFile getRootDirectory() {
        if (this.cachedKey == null) {
            LocalFile fd = new LocalFile(getRoot());
            this.cachedKey = fd;
            cache.put(fd, this);
        }
        return this.cachedKey;
    }

    @Override
    public final IOException closeAll() {
        // Iterates over a copy so listeners may add or remove during onClose. Every listener is
        // dropped after one notification, and the result is always null.
        ArrayList snapshot = new ArrayList(this.listeners);
        this.listeners.clear();
        for (Object receiver : snapshot) {
            ((CloseListener) receiver).onClose(this);
        }
        return null;
    }

    @Override
    public final Object getIdentity() {
        return this.path;
    }

    @Override
    public final void setLockHandler(LockHandler handler) {
    }

    @Override
    public final void removeListener(CloseListener receiver) {
        this.listeners.remove(receiver);
    }

    @Override
    public final void addListener(CloseListener receiver) {
        if (!this.listeners.contains(receiver)) {
            this.listeners.add(receiver);
        }
    }

    @Override
    public final String toString() {
        // Builds the path, then a space and the label if one is set. Then comes a space and the
        // total space passed through d2_2.p, unless getTotalSpace reports zero, as it does when
        // the root names no partition.
        StringBuilder sb = new StringBuilder(this.path);
        if (this.label != null) {
            sb.append(' ');
            sb.append(this.label);
        }
        long total = getRoot().getTotalSpace();
        if (total != 0) {
            sb.append(' ');
            sb.append(d2_2.p(total));
        }
        return sb.toString();
    }

    /**
     * The volume can be opened only while its root directory can be listed.
     */
    @Override
    public final void mount() throws IOException {
        // File.list returns null when the root is not a directory or cannot be read.
        if (getRoot().list() == null) {
            throw new IOException("Cannot access " + this.path);
        }
    }
}
