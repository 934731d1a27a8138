/*
 * Supplies a collection of items together with the file system they belong to.
 */
package app.filebrowser;

import app.bits.FileSystem;

import java.util.Collection;

public interface FileSource {

    Collection getItems();
    FileSystem getFileSystem();

}
