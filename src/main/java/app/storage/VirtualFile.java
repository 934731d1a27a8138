/*
 * An abstraction over a file or directory node, local or not, covering size, free and total space,
 * identity, tree navigation and read-channel access. LocalFile implements it over java.io.File.
 */
package app.storage;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

public interface VirtualFile {

    String SEPARATOR = File.separator;

    long getSize();
    long getFreeSpace();

    boolean isHidden();
    long getTotalSpace();

    long getModified();
    String getCanonicalPath();
    boolean exists();
    long getId();
    String getName();
    VirtualFile getParent();

    boolean isDirectory();
    VirtualFile[] getChildren();
    VirtualFile[] listChildren();
    FileChannel openChannel();
    boolean isLocal();
    long getTimestamp();
    VirtualFile resolveChild(String name) throws IOException;
    boolean isVirtual();
    boolean isCaseSensitive(int type);

    @Override
    String toString();
}
