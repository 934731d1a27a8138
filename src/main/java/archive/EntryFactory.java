/*
 * Contract a volume uses to obtain its root, to parse and create entries, and to look up entry
 * extents.
 */
package archive;

import app.bits.RunList;
import app.bits.FileNode;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface EntryFactory {

  ArchiveNode getRootEntry();

  long getSize() throws IOException;

  void flush() throws IOException;

  int getFlags();

  RunList getExtents(ArchiveNode archiveNode);

  ArchiveNode createEntry(FileNode parent, String name);

  int getEndMarker();

  /**
   * EntryWriter.close uses it to re-parse an on-disk slot and check the name before rewriting a
   * header.
   */
  ArchiveNode readEntry(FileNode parent, int offset, ByteBuffer buffer, int position, int limit);

}
