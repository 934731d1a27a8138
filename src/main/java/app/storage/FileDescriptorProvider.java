/*
 * Marks objects that can open a FileDescriptor for their content.
 */
package app.storage;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;

public interface FileDescriptorProvider {
    FileDescriptor getFileDescriptor() throws FileNotFoundException;
}
