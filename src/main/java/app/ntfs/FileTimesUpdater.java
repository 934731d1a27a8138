/*
 * Unnamed data attribute of a file that, on each flush, pushes the new size and time to the file
 * object and to every directory entry that names it. After the record is written, it updates the
 * NtfsFile's reference, size and id, and reads the parent's record as an index. It then rewrites
 * size and time fields in the matching index entries, sets the allocated size in the record's own
 * name attributes, and flushes the parent index.
 */
package app.ntfs;

import app.bits.DataRun;
import app.storage.FileUtils;
import app.storage.VirtualFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class FileTimesUpdater
extends IndexedAttribute
{
   public final NtfsFile file;

   public FileTimesUpdater(NtfsVolume volume, NtfsFile file2, FileRecord r, DataRun d)
   throws IOException
   {
      super(volume, r, Attribute.typeData, null, d);
      this.file = file2;
   }

   @Override
   public final void flush()
   throws IOException
   {
      super.flush();
      NtfsFile file = this.file;
      // A file created before its record existed has reference -1; the first flush adopts the
      // record's reference, so exists becomes true.
      if ( file.reference == -1L ) {
         file.reference = this.fileRecord.fileReference;
      }
      long valueLength = this.valueLength;
      file.dataSize = valueLength;
      long now = System.currentTimeMillis();
      // The reference and size above are already updated by the time a read-only file throws here.
      if ( this.file.isReadOnly() ) {
         throw new IOException("Read Only");
      }
      this.file.fileId = now;
      NtfsVolume ntfsVolume = (NtfsVolume)this.file.cache;
      VirtualFile parent = this.file.parent;
      NtfsFile parentFile = (NtfsFile)parent;
      FileRecord parentRecord = ntfsVolume.readRecord(parentFile.reference);
      if ( !(parentRecord instanceof NtfsIndex) ) {
         System.out.println(Long.toHexString(parentFile.reference) + " " + parent.getName());
         System.out.println(Long.toHexString(parentRecord.fileReference) + " " + parentRecord.listAttributes(ntfsVolume));
         throw new RuntimeException("Directory not instanceof NtfsIndex");
      }
      NtfsIndex dir = (NtfsIndex)parentRecord;
      long totalLength = this.getTotalLength();
      UsbDriver info = this.fileRecord.openAttributeData((NtfsVolume)this.fileSystem);
      long changeTime = ((ByteBuffer)info.connection).getLong(info.depth + 16);
      FileRecord record = this.fileRecord;
      NtfsVolume volume = (NtfsVolume)this.fileSystem;
      ArrayList attributes = record.listAttributes(volume);
      // Collects the names this record gives the file inside the parent, matched by the parent
      // reference stored in the first eight bytes of each name attribute.
      ArrayList names = new ArrayList<>(attributes.size());
      int size = attributes.size();
      for (int i = 0; i < size; i++) {
         Attribute attribute = (Attribute)attributes.get(i);
         FileNameAttribute nameAttribute = new FileNameAttribute((ResidentAttribute)attribute);
         if ( ((ByteBuffer)nameAttribute.connection).getLong(nameAttribute.depth) == dir.fileReference ) {
            names.add(nameAttribute.getMappedName(volume.charMap));
         }
      }
      int nameCount = names.size();
      for (int i = 0; i < nameCount; i++) {
         String name = (String)names.get(i);
         synchronized (dir) {
            TreePath match = dir.lookup(name, (NtfsVolume)this.fileSystem);
            IndexEntry indexEntry = (IndexEntry)(match.hasLevel() ? match.topNode().getItems().get(match.topLevel()) : null);
            UsbDriver entry = new FileNameAttribute(indexEntry);
            long size48 = ((ByteBuffer)entry.connection).getLong(entry.depth + 48);
            // The size at +48 is compared with the new value length, using +40 instead when +48 is
            // zero; e.g. +48 zero and +40 equal to valueLength leave +48 untouched.
            if ( size48 == 0L ) {
               size48 = ((ByteBuffer)entry.connection).getLong(entry.depth + 40);
            }
            if ( size48 != valueLength ) {
               ((ByteBuffer)entry.connection).putLong(entry.depth + 48, valueLength);
               entry.markDirty((byte)1);
            }
            if ( ((ByteBuffer)entry.connection).getLong(entry.depth + 40) != totalLength ) {
               ((ByteBuffer)entry.connection).putLong(entry.depth + 40, totalLength);
               entry.markDirty((byte)1);
            }
            // Writes the modified time at +16, where now 0 ms becomes 116444736000000000, and
            // copies the change time read at +16 of the attribute data into +24.
            entry.markDirty((byte)1);
            // milliseconds since 1970 to 100 ns units since 1601
            ((ByteBuffer)entry.connection).putLong(entry.depth + 16, (now + 11644473600000L) * 10000L);
            entry.markDirty((byte)1);
            ((ByteBuffer)entry.connection).putLong(entry.depth + 24, changeTime);
         }
      }
      ArrayList ownAttributes = this.fileRecord.listAttributes((NtfsVolume)this.fileSystem);
      int ownCount = ownAttributes.size();
      // The record's own name attributes get the same allocated size at +40, so they agree with
      // the index entries.
      for (int i = 0; i < ownCount; i++) {
         Attribute attribute = (Attribute)ownAttributes.get(i);
         UsbDriver nameAttribute = new FileNameAttribute((ResidentAttribute)attribute);
         if ( ((ByteBuffer)nameAttribute.connection).getLong(nameAttribute.depth + 40) != totalLength ) {
            ((ByteBuffer)nameAttribute.connection).putLong(nameAttribute.depth + 40, totalLength);
            nameAttribute.markDirty((byte)1);
         }
      }
      // Writing the parent index last persists all the entry changes made above.
      dir.flush((NtfsVolume)this.fileSystem);
   }

   @Override
   public final String toString()
   {
      return FileUtils.pathOf(this.file);
   }
}
