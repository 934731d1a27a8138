/*
 * Mounts an exFAT volume from its boot sector, checks the sector and cluster geometry, creates the
 * ExFatFileSystem factory, and finds the allocation bitmap entry in the root directory's first
 * cluster. mount must run first, because it sets the factory, the bitmap entry and the geometry
 * that the other methods read. readEntries walks 32-byte directory records and hands each complete
 * file entry set to the factory. linkClusters lets the superclass link the clusters, then writes
 * the changed runs to the allocation bitmap while holding that bitmap's lock.
 */
package archive;

import app.bits.AttributeException;
import app.bits.BitSequence;
import bits.ErrorLog;
import app.bits.FileNode;
import app.bits.RunExtent;
import app.bits.RunList;
import checks.ClusterLimit;
import checks.FlagCheck;
import checks.SizeCheck;
import app.hash.NameHasher;
import app.io.AbstractSectorFileSystem;
import app.io.ChannelOutput;
import app.media.BufferedChannelReader;
import app.text.ErrorMessages;
import app.storage.FileSystemType;
import app.usb.command.LunChannel;
import app.stream.Composite;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.util.ArrayList;

/**
 * An exFAT volume, mounted from its boot sector.
 */
public final class ExFatVolume2 extends ExFatVolume {
   /**
    * Set during mount from the shared NameHasher.hasher, which the first mount creates when it is
    * absent.
    */
   public NameHasher cache;
   /**
    * Entry for the allocation bitmap: it has no FAT chain, its first cluster comes from byte 20 of
    * the directory record and its length from byte 24.
    */
   public ExFatFile bitmap;

   public ExFatVolume2(long volumeOffset, int sectorSize, LunChannel device, BitSequence sectorFlags, boolean readOnly) {
      super(volumeOffset, sectorSize, device, sectorFlags, readOnly);
   }

   @Override
   public final boolean isCaseSensitive() {
      return false;
   }

   @Override
   public final FileSystemType getType() {
      return FileSystemType.EXFAT;
   }

   @Override
   public final ArrayList<ArchiveNode> readEntries(FileNode parent, BufferedChannelReader buffer) {
      ArrayList<ArchiveNode> entries = new ArrayList<>(8);
      ByteBuffer in = buffer.buffer;

      // Stops when fewer than 32 bytes can be buffered, at a zero type byte, or when an entry set
      // does not fit.
      while(buffer.ensureAvailable(32)) {
         int offset = in.position();
         byte type = in.get(offset);

         if (type == 0) {
            break;
         }

         // The low five bits give the entry code and the high bit marks an entry in use; records
         // without that bit are skipped one 32-byte record at a time.
         byte entryCode = (byte)(type & 31);
         boolean nonNull = (type & 128) == 128;
         if (!nonNull) {
            in.position(offset + 32);
         } else {
            int size;
            // Code 5 starts an entry set; a secondary count of 2 gives (1 + 2) * 32 = 96 bytes,
            // which are passed to the factory as one entry.
            if (entryCode == 5) {
               // the byte after the type holds the number of following secondary entries
               size = (1 + (in.get(++offset) & 255)) * 32;
               if (buffer.ensureAvailable(size)) {
                  // offset was moved past the type byte above, so it is read again from the buffer
                  // position.
                  offset = in.position();
                  entries.add(
                     this.factory
                        .readEntry(parent, (int)buffer.position2(), in, offset, size)
                  );
                  in.position(offset + size);
               } else {
                  // When the set cannot be buffered the error is logged and reading stops, and the
                  // entries gathered so far are returned.
                  ErrorLog.instance.report(
                     "Buffer Underrun " + buffer.size + " " + buffer.position2() + " " + size,
                     this
                  );
                  break;
               }
            } else {
               // Code 3 is the volume label: byte 1 holds its character count and the characters
               // start at byte 2.
               if (entryCode == 3 && buffer.ensureAvailable(32)) {
                  offset = in.position();
                  size = in.get(offset + 1) & 255;
                  this.volumeLabel = ExFatFile.readName(size, offset + 2, in);
               }

               // Every record other than an entry set advances exactly one 32-byte record.
               in.position(offset + 32);
            }
         }
      }

      return entries;
   }

   /**
    * The requested length is ignored; the factory loads the whole FAT.
    */
   @Override
   public final void ensureLength(long newLength) {
      ((ExFatFileSystem)this.factory).loadFat();
   }

   /**
    * Does nothing for this volume type.
    */
   @Override
   public final void markSegments(int baseCluster, int length, ByteBuffer in) {
   }

   @Override
   public final void linkClusters(ArchiveNode entry, RunList uncompressedRuns, RunList newRuns) throws IOException {
      // A file with no FAT chain is given an empty old run list, so the superclass links only the
      // new runs.
      if (((ExFatFile)entry).noFatChain) {
         uncompressedRuns = new RunList(RunExtent.EMPTY);
      }

      super.linkClusters(entry, uncompressedRuns, newRuns);
      // True when the new runs cover more clusters than the old ones; for example 12 new clusters
      // against 8 old ones gives true.
      boolean compressing = RunExtent.sumLengths(newRuns.runs) > RunExtent.sumLengths(uncompressedRuns.runs);
      ArrayList<RunExtent> newExtents;
      // The list covering more clusters is always passed to mergeRuns first, and compressing
      // records which list that was for writeRuns.
      if (compressing) {
         RunExtent[] larger = newRuns.getRuns();
         RunExtent[] smaller = uncompressedRuns.getRuns();
         newExtents = new ArrayList<>(larger.length - smaller.length + 1);
         RunExtent.mergeRuns(larger, smaller, newExtents);
      } else {
         RunExtent[] larger = uncompressedRuns.getRuns();
         RunExtent[] smaller = newRuns.getRuns();
         newExtents = new ArrayList<>(larger.length - smaller.length + 1);
         RunExtent.mergeRuns(larger, smaller, newExtents);
      }

      ExFatFileSystem fs = (ExFatFileSystem)this.factory;
      // Holding the bitmap entry's lock keeps bitmap writes from different threads apart.
      synchronized(fs.volume.bitmap) {
         ArrayList<RunExtent> bitmapRuns = new ArrayList<>(newExtents.size());

         for(RunExtent extent : newExtents) {
            // Bit 0 of the bitmap is cluster 2, so each run start moves down by two; a run at
            // cluster 10 becomes bit 8.
            bitmapRuns.add(new RunExtent(extent.getStart() - 2L, extent.getLength()));
         }

         AbstractInterruptibleChannel output = fs.volume.openChannel(fs.volume.bitmap, 3);

         try {
            fs.volume.writeRuns(bitmapRuns, compressing, (ChannelOutput)output);
         } finally {
            // Closed in finally so the channel is released even when writeRuns throws.
            output.close();
         }
      }

      ((ExFatFile)entry).noFatChain = false;
      ((ExFatFile)entry).secondaryFlags = 1;
   }

   @Override
   public final void mount() throws IOException {
      ByteBuffer sector = this.readBootSector();
      // Byte 108 is the bytes-per-sector shift. The field holds the resulting byte count, 512 to
      // 4096. Sign-extending the shift byte would give a negative shift, so it is masked to 0..255
      // first.
      this.bytesPerSector = 1 << (sector.get(108) & 255);
      if (this.bytesPerSector > 4096 || this.bytesPerSector < 512) {
         throw new AttributeException(ErrorMessages.formatMessage(this.bytesPerSector, "logicalSectorSize out of range: "));
      } else {
         // Byte 109 is the sectors-per-cluster shift; a shift of 3 with 512-byte sectors gives 8 *
         // 512 = 4096-byte clusters.
         this.bytesPerCluster = 1 << (sector.get(109) & 255);
         this.bytesPerCluster = this.bytesPerCluster * this.bytesPerSector;
         // Clusters may range from one sector up to 33554432 bytes.
         if (this.bytesPerCluster >= this.bytesPerSector && this.bytesPerCluster <= 33554432) {
            this.volumeLength = sector.getLong(72);
            // Cluster numbers start at 2. Subtracting two clusters lets cluster N sit at
            // clusterBase + N * bytesPerCluster. With 2048 sectors of 512 bytes and 4096-byte clusters:
            // 1048576 - 8192 = 1040384, and cluster 2 lands at 1048576.
            this.clusterBase = this.bytesPerSector * sector.getInt(88) - 2 * this.bytesPerCluster;
            // Two is added so that indexes run up to the highest cluster number, because numbering
            // starts at 2.
            this.clusterCount = sector.getInt(92) + 2;
            this.fatEntryCount = this.clusterCount;
            // The byte is signed, so a count of 128 or more reads as negative and, like zero,
            // fails the check below.
            this.fatCount = sector.get(110);
            if (this.fatCount < 1) {
               throw new AttributeException("numberOfFats out of range: " + this.fatCount);
            }

            this.fatOffsets = new int[this.fatCount];
            this.fatLength = this.bytesPerSector * sector.getInt(84);
            // Each FAT follows the one before it; starting at sector 128 of 512 bytes with FATs 64
            // sectors long, FAT 0 is at 65536 and FAT 1 at 98304.
            int offset = sector.getInt(80) * this.bytesPerSector;

            for(int i = 0; i < this.fatCount; ++i) {
               this.fatOffsets[i] = this.fatLength * i + offset;
            }

            if (NameHasher.hasher == null) {
               NameHasher.hasher = new RawNameHasher();
            }

            this.cache = NameHasher.hasher;
            ExFatFileSystem fileSystem = new ExFatFileSystem(this, sector);
            this.factory = fileSystem;
            // The composite with cluster, flag and size checks is built only for a writable
            // volume.
            if (!this.readOnly) {
               ArrayList list = new ArrayList<>(3);
               list.add(new ClusterLimit(this.clusterCount));
               list.add(new FlagCheck(this.factory.getFlags(), this.clusterCount));
               list.add(new SizeCheck(2, this.clusterCount));
               this.stream = new Composite(this.clusterBitmap, this.bytesPerCluster, list);
            }

            ByteBuffer buffer = AbstractSectorFileSystem.allocateBuffer(
               this.bytesPerCluster, this.device.storage.useDirectBuffers()
            );
            // Byte offset of the root directory's first cluster: the volume start plus clusterBase
            // plus the cluster number times the cluster size.
            long bitmapOffset = this.volumeOffset
               + this.clusterBase
               + fileSystem.root.getFirstBlock() * this.bytesPerCluster;
            this.device.setSystemLimit(bitmapOffset);
            this.device.read(buffer, bitmapOffset);
            buffer.flip();
            // the bitmap entry is looked up in the first cluster of the root directory
            offset = ExFatFile.findEntry(buffer, (byte)1, 0, 0, buffer.capacity());
            // A negative offset means no bitmap record was found in the cluster.
            if (offset < 0) {
               throw new AttributeException("Failed to find Bitmap Allocation in first cluster!");
            } else {
               ExFatFile bitMap = new ExFatFile(null, offset, this, 0L);
               bitMap.noFatChain = true;
               bitMap.cachedId = buffer.getInt(offset + 20);
               offset += 24;
               // Byte 24 of the record holds the data length as a little-endian long.
               bitMap.dataLength = buffer.getLong(offset);
               bitMap.rawName = "Bitmap";
               this.bitmap = bitMap;
               ArchiveNode root = (ExFatFile)this.factory.getRootEntry();
               // The root entry gets its runs here so directory reads can locate its clusters.
               root.setExtents(this.getRuns(root));
            }
         } else {
            throw new AttributeException(
               "clusterBytes out of range: " + this.bytesPerCluster + " (" + this.bytesPerSector + "-" + 33554432 + ")"
            );
         }
      }
   }
}
