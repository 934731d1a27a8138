/*
 * File node for an NTFS volume that holds the record reference, size, attribute flags and name. A
 * reference of -1 means no record is known yet: exists is false, and equals falls back to name and
 * parent. Otherwise identity comes from the reference, and getIdentity reads the record through
 * the volume.
 */
package app.ntfs;

import app.bits.FileNode;
import app.bits.AbstractFileSystem;
import app.bits.NameKey;
import app.logging.Log2;

import java.io.IOException;
import java.util.logging.Level;

public class NtfsFile
extends FileNode
{
   public long reference;

   public long dataSize;

   public int flags;

   public String fileName;

   @Override
   public final long getSize()
   {
      return this.dataSize;
   }

   public NtfsFile(String name, long reference, FileNode parent, int flags, NtfsVolume volume)
   {
      this(name, reference, parent, flags, volume, System.currentTimeMillis());
   }

   /**
    * Uses the creation time as both the node time and the file id; the size starts at zero.
    */
   private NtfsFile(String name, long reference, FileNode parent, int flags, NtfsVolume volume, long created)
   {
      super(volume, parent, created);
      this.reference = reference;
      this.fileId = created;
      this.dataSize = 0L;
      this.flags = flags;
      this.fileName = name;
   }

   public NtfsFile(AbstractFileSystem fileSystem, FileNode parent, long time)
   {
      super(fileSystem, parent, time);
   }

   @Override
   public final boolean isHidden()
   {
      return (this.flags & 2) == 2;
   }

   @Override
   public final long getModified()
   {
      return this.size;
   }

   @Override
   public final boolean equals(Object other)
   {
      if (super.equals(other)) {
         return true;
      }
      // Files of the same volume compare by name and parent when this file has no reference, and
      // by reference otherwise.
      if (other instanceof NtfsFile) {
         NtfsFile file = (NtfsFile)other;
         if (file.cache == this.cache) {
            long reference = this.reference;
            if ( reference == -1L ) {
               return file.fileName.equals(this.fileName) && file.parent.equals(this.parent);
            }
            if ( file.reference == reference ) {
               return true;
            }
         }
      }
      return false;
   }

   @Override
   public final boolean exists()
   {
      return this.reference != -1L;
   }

   @Override
   public final long getId()
   {
      // Keeps the low 48 bits; e.g. 0x0005000000001234 gives 0x1234.
      return this.reference & 281474976710655L;
   }

   @Override
   public final String getName()
   {
      return this.fileName;
   }

   @Override
   public final boolean isDirectory()
   {
      return (this.flags & NtfsVolume.FLAG_DIRECTORY) == NtfsVolume.FLAG_DIRECTORY;
   }

   @Override
   public final boolean isVirtual()
   {
      return (this.flags & 5120) != 0;
   }

   @Override
   public final boolean isCaseSensitive(int context)
   {
      return context == 4 || super.isCaseSensitive(context);
   }

   @Override
   public final String toString()
   {
      return this.fileName + " " + "0x" + Long.toString(this.dataSize, 16) + " " + "0x" + Long.toString(this.reference & 281474976710655L, 16);
   }

   @Override
   public final Object getIdentity()
   {
      try {
         return ((NtfsVolume)this.cache).readRecord(this.reference);
      }
      catch ( IOException e ) {
         // If the record can't be read, identity falls back to the parent's key, or to the
         // reference for a file with no parent, plus the name.
         Log2.log(Level.SEVERE, "Ntfs", "Failed to read file Record", e);
         Object key = this.parent == null ? Long.valueOf(this.reference) : this.parent.getKey();
         return new NameKey(key, this.fileName);
      }
   }

   @Override
   public final boolean isReadOnly()
   {
      // Read-only when the volume is write-protected or flag bit 1 is set.
      return this.cache.isWriteProtected() || (this.flags & 1) == 1;
   }
}
