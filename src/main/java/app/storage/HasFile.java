/*
 * Exposes the java.io.File behind an object, as FileIdResolver needs.
 */
package app.storage;

import java.io.File;

public interface HasFile {
    File getFile();
}
