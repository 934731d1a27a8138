/*
 * A final NtfsFile that also implements NamedNode and only passes its constructor arguments on.
 */
package app.ntfs;

import app.bits.FileNode;
import fs.NamedNode;

public final class FileEntry
extends NtfsFile
implements NamedNode
{
   public FileEntry(String name, long reference, FileNode parent, int flags, NtfsVolume volume)
   {
      super(name, reference, parent, flags, volume);
   }
}
