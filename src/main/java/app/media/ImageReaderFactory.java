/*
 * Image element that can also create a DataSource for a VirtualFile.
 */
package app.media;

import app.storage.DataSource;
import app.storage.VirtualFile;

public interface ImageReaderFactory extends ImageElement {
  DataSource create(VirtualFile file);
}
