/*
 * Sets up a FatVolume for FAT32 with 4-byte FAT entries, reading the root cluster at byte 44, the
 * FSInfo sector number at byte 48 and the serial number at byte 67 of the boot sector. Unlike
 * FAT16, the root is an ordinary cluster-chained FatRootNode, created lazily. flush stores the
 * current free cluster count in FSInfo, and readEntry adds the high half of each entry's first
 * cluster.
 */
package archive;

import app.bits.FileNode;
import app.io.AbstractSectorFileSystem;

import java.io.IOException;

import java.nio.ByteBuffer;

public final class Fat32Type extends AbstractFatType {
   public FatRootNode rootDirectory;
   public final FatVolume volume3;
   public final int rootCluster;
   public final int infoSector;

   public Fat32Type(FatVolume volume, ByteBuffer in) {
      super(volume);
      this.volume3 = volume;
      this.volume3.fatEntrySize = 4;
      this.volume3.fatCache = new ChunkBuffer(volume, 4096, 4);
      this.rootCluster = in.getInt(44);
      // Masked to read the sector number as unsigned 16 bits.
      this.infoSector = in.getShort(48) & 0xffff;
      this.volume3.serialNumber = (long) in.getInt(67) & 4294967295L;
   }

   @Override
   public final synchronized ArchiveNode getRootEntry() {
      if (this.rootDirectory == null) {
         this.rootDirectory = new FatRootNode(this.volume3, this.rootCluster);
      }

      return this.rootDirectory;
   }

   @Override
   public final synchronized void flush() throws IOException {
      // FSInfo keeps the free cluster count at byte 488 and a next-free hint (-1: none) at 492.
      if (this.infoSector != 0 && this.infoSector != 0xffff) {
         ByteBuffer info = AbstractSectorFileSystem.allocateBuffer(8, false);
         // Free bytes divided by the cluster size give free clusters, for example 409600 / 4096 =
         // 100.
         info.putInt((int) (this.getSize() / this.volume3.bytesPerCluster));
         info.putInt(-1);
         info.flip();
         // With FSInfo in sector 1 and 512-byte sectors the eight bytes go to volumeOffset + 1000.
         this.volume3.device.readBlock(info, this.volume3.volumeOffset + (long) this.infoSector * this.volume3.bytesPerSector + 488, 3);
      }
   }

   @Override
   public final int getFlags() {
      return 8;
   }

   @Override
   public final ArchiveNode createEntry(FileNode parent, String name) {
      return new Fat32Entry(parent, name, ArchiveNode.currentDosTime(), this.volume3);
   }

   @Override
   public final int getEndMarker() {
      // The FAT32 end-of-chain marker, 0x0FFFFFF8.
      return 268435448;
   }

   @Override
   public final ArchiveNode readEntry(FileNode parent, int fileId, ByteBuffer in, int offset, int length) {
      ArchiveNode entry = new Fat32Entry(parent, fileId, in, offset, length, this.volume3);
      // the high 16 bits of the first cluster are stored separately
      entry.cachedId |= in.getShort(offset + length - 12) << 16;
      return entry;
   }
}
