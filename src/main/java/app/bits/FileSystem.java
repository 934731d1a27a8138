package app.bits;

import app.storage.FileSystemType;
import app.storage.VirtualFile;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * One mounted volume of any kind (FAT, exFAT, NTFS, ext, MTP, a document tree, a local path), as
 * the browser sees it: its root, label, serial, type and close listeners.
 */
public interface FileSystem {

    /**
     * A name a volume accepts for a new file: 1 to 255 characters, no control characters, none of
     * {@code " * / : < > ? \ |}, and not "." or "..".
     */
    Pattern NAME_PATTERN = Pattern.compile("(?!\\.{1,2}$)[^\\x00-\\x1f\"*/:<>?\\\\|]{1,255}");

    /**
     * Closes the volume and tells every close listener once; returns a close failure instead of
     * throwing it (null when none).
     */
    IOException closeAll();

    String getLabel();

    /**
     * The volume serial (e.g. the FAT volume id), remembered per USB device as its last volume.
     */
    long getVolumeId();

    /**
     * What tells this volume from another: two volumes with equal identities are the same.
     */
    Object getIdentity();

    VirtualFile getRootDirectory();

    FileSystemType getType();

    boolean isWriteProtected();

    void setLockHandler(LockHandler handler);

    void addListener(CloseListener listener);

    void removeListener(CloseListener listener);

    /**
     * Reads what the volume needs before its root can be listed; volumes that need nothing keep
     * this.
     */
    default void mount() throws IOException {
    }
}
