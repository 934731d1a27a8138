/*
 * Contract for byte sources; EMPTY is one shared instance whose reads always fail.
 */
package app.storage;

import java.io.IOException;

public interface DataSource extends FileDescriptorProvider {
    EmptySource EMPTY = new EmptySource();
    byte[] readBytes() throws IOException;
    byte getType();
    int getFlags();
}
