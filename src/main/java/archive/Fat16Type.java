/*
 * Sets up a FatVolume for FAT16 with 2-byte FAT entries, a chunked FAT cache, the position and
 * size of the fixed root region, and the serial number from the boot sector. The root directory
 * object is created lazily under the instance lock and then reused. New and parsed directory
 * entries are plain FatEntry objects, and the end-of-chain marker is 65528 (0xFFF8).
 */
package archive;

import app.bits.FileNode;

import java.nio.ByteBuffer;

public final class Fat16Type extends AbstractFatType {
   public final FatVolume volume2;
   public final int baseOffset;
   public final int rootSectors;
   public Fat16RootDirectory rootDirectory;

   public Fat16Type(FatVolume volume, int rootOffset, int sectors, ByteBuffer in) {
      super(volume);
      this.volume2 = volume;
      this.volume2.fatEntrySize = 2;
      this.volume2.fatCache = new ChunkBuffer(volume, 4096, 2);
      this.baseOffset = rootOffset;
      this.rootSectors = sectors;
      // The serial number at byte 39 is kept as an unsigned 32-bit value.
      this.volume2.serialNumber = (long)in.getInt(39) & 4294967295L;
   }

   @Override
   public final synchronized ArchiveNode getRootEntry() {
      if (this.rootDirectory == null) {
         this.rootDirectory = new Fat16RootDirectory(this);
      }

      return this.rootDirectory;
   }

   @Override
   public final void flush() {
   }

   @Override
   public final int getFlags() {
      return 2;
   }

   @Override
   public final ArchiveNode createEntry(FileNode parent, String name) {
      return new FatEntry(parent, name, ArchiveNode.currentDosTime(), this.volume2);
   }

   @Override
   public final int getEndMarker() {
      return 65528;
   }

   @Override
   public final ArchiveNode readEntry(FileNode parent, int fileId, ByteBuffer in, int offset, int length) {
      return new FatEntry(parent, fileId, in, offset, length, this.volume2);
   }
}
