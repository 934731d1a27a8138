package archive;

import app.bits.AttributeException;
import app.bits.BitSequence;
import app.bits.FileNode;
import app.media.BufferedChannelReader;
import app.storage.FileSystemType;
import app.stream.Composite;
import app.usb.command.LunChannel;
import checks.ClusterLimit;
import checks.FlagCheck;
import checks.SizeCheck;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A FAT16 or FAT32 volume. mount() reads the boot sector's BIOS parameter block and chooses
 * Fat16Type or Fat32Type; directories are read as 32-byte short (8.3) entries, each possibly led by
 * its long-name (LFN) entries. The allocation bits (clusterBitmap) are indexed by cluster number
 * and filled from the FAT as it is read.
 */
public final class FatVolume extends ExFatVolume {
   public long serialNumber;

   public FatVolume(long volumeOffset, int sectorSize, LunChannel device, BitSequence fat, boolean readOnly) {
      super(volumeOffset, sectorSize, device, fat, readOnly);
   }

   @Override
   public final FileSystemType getType() {
      return this.factory instanceof Fat32Type ? FileSystemType.FAT32 : FileSystemType.FAT16;
   }

   @Override
   public final boolean isCaseSensitive() {
      return false;
   }

   @Override
   public final void mount() throws IOException {
      ByteBuffer sector = this.readBootSector();
      int bytesPerSector = sector.getShort(11) & 0xffff;
      if (bytesPerSector < 512 || bytesPerSector > 4096 || Integer.bitCount(bytesPerSector) != 1) {
         throw new AttributeException("bytesPerSector out of range: " + bytesPerSector);
      }
      int sectorsPerCluster = sector.get(13) & 0xff;
      if (Integer.bitCount(sectorsPerCluster) != 1) {
         throw new AttributeException("sectorsPerCluster out of range: " + sectorsPerCluster);
      }
      int reservedSectors = sector.getShort(14) & 0xffff;
      this.fatCount = sector.get(16);
      if (this.fatCount < 1) {
         throw new AttributeException("numberOfFats out of range: " + this.fatCount);
      }
      int rootEntries = sector.getShort(17) & 0xffff;
      long totalSectors = sector.getShort(19) & 0xffff;
      if (totalSectors == 0) {
         totalSectors = sector.getInt(32) & 0xffffffffL;
      }
      // A 16-bit FAT size of 0 marks FAT32, whose FAT size is at byte 36.
      long fatSectors = sector.getShort(22) & 0xffff;
      boolean fat32 = fatSectors == 0;
      if (fat32) {
         fatSectors = sector.getInt(36) & 0xffffffffL;
      }
      int rootSectors = (rootEntries * 32 + bytesPerSector - 1) / bytesPerSector;
      long rootSector = reservedSectors + this.fatCount * fatSectors;
      long dataSector = rootSector + rootSectors;
      if (reservedSectors == 0 || fatSectors == 0 || dataSector >= totalSectors) {
         throw new AttributeException("Invalid FAT layout: " + reservedSectors + " reserved, " + fatSectors
            + " FAT, " + totalSectors + " total sectors");
      }
      long clusters = (totalSectors - dataSector) / sectorsPerCluster;
      if (!fat32 && clusters < 4085) {
         throw new AttributeException("FAT12 is not supported: " + clusters + " clusters");
      }
      this.bytesPerSector = bytesPerSector;
      this.bytesPerCluster = bytesPerSector * sectorsPerCluster;
      this.clusterCount = (int) clusters + 2;
      // As on exFAT, cluster N lies at clusterBase + N * bytesPerCluster.
      this.clusterBase = (int) (dataSector * bytesPerSector - 2L * this.bytesPerCluster);
      this.fatLength = (int) (fatSectors * bytesPerSector);
      this.fatOffsets = new int[this.fatCount];
      for (int i = 0; i < this.fatCount; ++i) {
         this.fatOffsets[i] = reservedSectors * bytesPerSector + this.fatLength * i;
      }
      if (fat32) {
         this.factory = new Fat32Type(this, sector);
      } else {
         this.factory = new Fat16Type(this, (int) (rootSector * bytesPerSector), rootSectors, sector);
      }
      this.fatEntryCount = Math.min(this.clusterCount, this.fatLength / this.fatEntrySize);
      this.timestamp = this.serialNumber;
      if (!this.readOnly) {
         ArrayList list = new ArrayList<>(3);
         list.add(new ClusterLimit(this.clusterCount));
         list.add(new FlagCheck(this.factory.getFlags(), this.clusterCount));
         list.add(new SizeCheck(2, this.clusterCount));
         this.stream = new Composite(this.clusterBitmap, this.bytesPerCluster, list);
      }
      // The boot sector and FATs (and the FAT16 root region, which is written like data) are the
      // system area.
      this.device.setSystemLimit(this.volumeOffset + (fat32 ? dataSector : rootSector) * bytesPerSector);
   }

   @Override
   public final ArrayList<ArchiveNode> readEntries(FileNode parent, BufferedChannelReader buffer) {
      ArrayList<ArchiveNode> entries = new ArrayList<>();
      ByteBuffer in = buffer.buffer;
      while (buffer.ensureAvailable(32)) {
         int offset = in.position();
         byte first = in.get(offset);
         // A zero first byte ends the directory.
         if (first == 0) {
            break;
         }
         int length = 32;
         // Deleted entries (0xE5) and the "." and ".." entries are skipped.
         if (first == (byte) 0xE5 || first == '.') {
            in.position(offset + 32);
            continue;
         }
         if ((in.get(offset + 11) & 0x3f) == 0x0f) {
            // A long name is stored last part first; the first part carries 0x40 and the count.
            int parts = first & 0x1f;
            length = (parts + 1) * 32;
            if ((first & 0x40) == 0 || parts == 0 || !buffer.ensureAvailable(length)) {
               in.position(offset + 32);
               continue;
            }
            offset = in.position();
            if (!isLongNameSet(in, offset, parts)) {
               // parts without a matching short entry are passed over one by one
               in.position(offset + 32);
               continue;
            }
         }
         entries.add(this.factory.readEntry(parent, (int) buffer.position2(), in, offset, length));
         in.position(offset + length);
      }
      return entries;
   }

   /**
    * True when parts long-name entries from offset count down to 1 and all carry the checksum of
    * the short entry that follows them.
    */
   public static boolean isLongNameSet(ByteBuffer in, int offset, int parts) {
      int shortEntry = offset + parts * 32;
      byte first = in.get(shortEntry);
      if (first == 0 || first == (byte) 0xE5 || (in.get(shortEntry + 11) & 0x3f) == 0x0f) {
         return false;
      }
      int checksum = 0;
      for (int i = 0; i < 11; ++i) {
         checksum = ((checksum & 1) << 7) + ((checksum & 0xff) >> 1) + (in.get(shortEntry + i) & 0xff) & 0xff;
      }
      for (int i = 0; i < parts; ++i) {
         int part = offset + i * 32;
         if ((in.get(part) & 0x1f) != parts - i || (in.get(part + 11) & 0x3f) != 0x0f
            || (in.get(part + 13) & 0xff) != checksum) {
            return false;
         }
      }
      return true;
   }
}
