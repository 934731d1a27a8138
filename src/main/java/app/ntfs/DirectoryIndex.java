/*
 * Directory form of DataRunAttribute that reports itself as a directory. When its run list becomes
 * empty, it folds the index back into its root instead of adding an empty resident attribute.
 */
package app.ntfs;

import app.handles.FileHandle;
import app.bits.DataRun;

import java.io.IOException;
import java.util.ArrayList;

public final class DirectoryIndex
extends DataRunAttribute
implements FileHandle
{
   @Override
   public final boolean isDirectory()
   {
      return true;
   }

   /**
    * Ignores the passed id. If the byte at value offset 28 of the index root is 1, that byte is
    * cleared and the bitmap attribute, if present, is removed. A removed bitmap whose flags lack
    * bit 2 is queued on the record's overflow list, which is created with room for 4.
    */
   @Override
   public final void addResident(short flags)
   {
      IndexRoot root = (IndexRoot)this.fileRecord.findAttributeById(Attribute.typeIndexRoot, (NtfsVolume)this.fileSystem);
      byte rootFlags = root.buffer.get(root.getHeaderSize() + 28);
      boolean bl = true;
      if (rootFlags == 1) {
         root.buffer.put(root.getHeaderSize() + 28, (byte)0);
         root.markDirty((byte)1);
         Attribute attribute = this.fileRecord.findAttributeById(Attribute.typeBitmap, (NtfsVolume)this.fileSystem);
         if (attribute != null) {
            FileRecord fileRecord = this.fileRecord;
            synchronized (fileRecord) {
               if (fileRecord.extension != null && attribute.type != Attribute.typeAttributeList) {
                  fileRecord.extension.removeAttribute(attribute, fileRecord);
               } else {
                  fileRecord.markDirty((byte)2);
                  bl = fileRecord.attributes.remove(attribute);
               }
               if (bl && (attribute.flags & 2) != 2) {
                  synchronized (fileRecord) {
                     if (fileRecord.overflow == null) {
                        fileRecord.overflow = new ArrayList(4);
                     }
                     fileRecord.overflow.add(attribute);
                  }
               }
            }
            return;
         }
      }
   }

   public DirectoryIndex(NtfsVolume volume, FileRecord record, int type, String name, DataRun run)
      throws IOException {
      super(volume, record, type, name, run);
   }
}
