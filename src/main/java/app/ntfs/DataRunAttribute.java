/*
 * Presents one NTFS attribute (its type plus an optional name) of a file record as a seekable
 * cluster source, with the bytes held in a cluster run list. The constructor gives a resident
 * attribute one reserved run and hands its value to the device, so reads and writes go through
 * runs. Later, flush either copies a small value back into the resident attribute or rewrites the
 * record's run-list pieces through computeRunChanges. Before that, trimRuns cuts the in-memory
 * runs down to the value length. The volume's cluster allocator reserves and releases clusters,
 * and beginUpdate is called before each allocator call. flush holds the file record's lock while
 * it and computeRunChanges change the record's attributes.
 */
package app.ntfs;

import alloc.RunChanges;
import app.bits.AttributeException;
import app.bits.DataRun;
import app.bits.RunExtent;
import app.io.AbstractSectorFileSystem;
import app.io.ClusterRunSource;
import app.io.SeekableClusterSource;
import app.text.ErrorMessages;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataRunAttribute
extends ClusterRunSource
implements SeekableClusterSource
{
   /**
    * Set by flush when the value fits back into the resident attribute; close then drops the
    * clusters that held it and releases them.
    */
   public boolean inlineAllowed;

   public final FileRecord fileRecord;

   public final int attributeType;

   public final String attributeName;

   /**
    * Byte length of the attribute value; it decides how many clusters trimRuns keeps and which
    * size flush records.
    */
   public long valueLength;

   public DataRunAttribute(NtfsVolume volume, FileRecord file, int type, String name, DataRun run)
   throws IOException
   {
      super(volume, run.getClusterRuns(), volume.volumeOffset);
      boolean bl;
      this.fileRecord = file;
      this.attributeType = type;
      this.attributeName = name;
      // A resident attribute keeps its value inside the record, so its size is used as is; a
      // non-resident size goes through constrainLength first.
      if (run instanceof ResidentAttribute) {
         bl = true;
      } else {
         bl = false;
      }
      if (bl) {
         this.valueLength = run.getDataSize();
      } else {
         this.valueLength = this.constrainLength(run.getDataSize());
      }
      // Only resident attributes with a non-empty value need clusters here; resident runs are
      // empty, so other resident attributes start with no clusters.
      if (!bl || this.valueLength <= 0 ) return;
      // Reserves clusters for the whole value; the copy below needs them as one run, so any other
      // run count aborts with AttributeException.
      this.trim(this.valueLength);
      if (this.runs.length != 1) {
         throw new AttributeException(ErrorMessages.format(this.runs.length, "Could not allocate contiguous run for resident attribute: "));
      }
      ResidentAttribute residentAttribute = (ResidentAttribute) run;
      // Positions at byte 0 of the attribute and passes the resident value buffer to the device's
      // readBlock at that position.
      this.setPosition2(0L);
      volume.device.readBlock(residentAttribute.getValueBuffer(), this.position, 2);
   }

   @Override
   public final long getLength()
   {
      return this.valueLength;
   }

   @Override
   public final void close()
   throws IOException
   {
      // Flushing first decides inlineAllowed and, when it is set, has already copied the cluster
      // data into the resident attribute, so the clusters can be freed.
      this.flush();
      if (this.inlineAllowed) {
         // The run list is captured before initRuns swaps in the empty array, so the old clusters
         // can still be handed to release.
         List list = Arrays.asList(this.runs);
         AbstractSectorFileSystem context = this.fileSystem;
         int n = context.bytesPerCluster;
         this.initRuns(RunExtent.EMPTY, n, false);
         ((NtfsVolume) context).beginUpdate();
         ((NtfsVolume) context).clusterAllocator.release(list);
      }
   }

   /**
    * Sets the value length only; no clusters are reserved here, and clusters beyond the new length
    * are given back by trimRuns at the next flush.
    */
   @Override
   public final void seekTo(long valueLength) {
      this.valueLength = valueLength;
   }

   /**
    * Hands this source and newSize to the allocator's reserve, after beginUpdate as in every
    * allocator call in this class.
    */
   @Override
   public final void trim(long newSize) {
      ((NtfsVolume)this.fileSystem).beginUpdate();
      ((NtfsVolume)this.fileSystem).clusterAllocator.reserve(this, newSize);
   }

   /**
    * Brings the file record in line with the in-memory runs and length. Under the record lock it
    * cuts the runs to valueLength, then either inlines a small value into the resident attribute
    * or computes run changes; those changes are applied to the volume after the lock is released.
    */
   public void flush()
   throws IOException
   {
      RunChanges t;
      synchronized (this.fileRecord) {
         ArrayList list = this.fileRecord.findAllAttributes(this.attributeType, this.attributeName, (NtfsVolume)this.fileSystem);
         this.trimRuns(list);
         if (list.get(0) instanceof ResidentAttribute) {
            t = null;
            // A resident attribute whose runs were trimmed to nothing needs no change, so t stays
            // null.
            if (this.runs.length > 0) {
               ResidentAttribute residentAttribute = (ResidentAttribute)list.get(0);
               long l = this.valueLength;
               NtfsVolume ntfsVolume = (NtfsVolume)this.fileSystem;
               // The value is inlined only if it is shorter than a record and shorter than the
               // record's free space minus the attribute header and 32 bytes; e.g. free space 600
               // and a 24-byte header allow up to 543 bytes.
               boolean bl = l < ntfsVolume.recordSize && l < this.fileRecord.remainingSpace(residentAttribute, ntfsVolume) - (long)residentAttribute.getHeaderSize() - 32L;
               this.inlineAllowed = bl;
               if (this.inlineAllowed) {
                  int n = (int) this.valueLength;
                  residentAttribute.ensureCapacity(n);
                  ByteBuffer byteBuffer = residentAttribute.getValueBuffer();
                  ByteBuffer byteBuffer2 = ByteBuffer.allocate(n);
                  // Reads n bytes from the attribute's start on the device into a temporary
                  // buffer; flip is needed so that put copies what was read into the resident
                  // value.
                  this.setPosition2(0L);
                  ntfsVolume.device.read(byteBuffer2, this.position);
                  ((Buffer)byteBuffer2).flip();
                  byteBuffer.put(byteBuffer2);
               } else {
                  t = this.computeRunChanges(list);
               }
            }
         } else {
            t = this.computeRunChanges(list);
         }
      }
      if (t == null) return;
      // With replace set, the runs are applied as they are; otherwise they are applied with false
      // and then passed to the allocator's release.
      if (t.replace) {
         ((NtfsVolume) this.fileSystem).applyRuns((ArrayList)t.runs, true);
         return;
      } else {
         ((NtfsVolume) this.fileSystem).applyRuns((ArrayList)t.runs, false);
         ((NtfsVolume) this.fileSystem).beginUpdate();
         ((NtfsVolume) this.fileSystem).clusterAllocator.release((ArrayList)t.runs);
         return;
      }
   }

   /**
    * Adds an empty resident attribute of this type and name; buildAttributeBuffer writes the short
    * at byte 14 of the new header, and computeRunChanges passes a reused attribute id here.
    */
   public void addResident(short nameEntry)
   {
      ResidentAttribute residentAttribute = ResidentAttribute.createAttribute(this.attributeType, this.attributeName, nameEntry, 0);
      this.fileRecord.addAttribute(residentAttribute);
   }

   /**
    * Compares the in-memory runs with the runs recorded in the attribute pieces. If their cluster
    * totals differ, it removes every piece and writes new ones that encode the in-memory runs. It
    * returns the extents the volume must apply: the added tail when memory holds more clusters, or
    * the mergeRuns result when the record holds more. Equal totals return null and only update the
    * data size.
    */
   public final RunChanges computeRunChanges(ArrayList list)
   {
      RunChanges t;
      RunExtent[] currentRuns = this.runs;
      RunExtent[] newRuns = MergedRuns.merge(list).getClusterRuns();
      long newLength = RunExtent.sumLengths(newRuns);
      long fromCurSize = RunExtent.sumLengths(currentRuns);
      if (fromCurSize > newLength) {
         t = new RunChanges();
         ArrayList arrayList3 = (ArrayList)t.runs;
         int nextRun;
         // Example: recorded [(100,4)] and in memory [(100,6),(300,2)]; the last shared run grew
         // by 2, so (104,2) is added, then (300,2). A shared run that shrank throws instead.
         if (newRuns.length == 0) {
            nextRun = 0;
         } else {
            nextRun = newRuns.length;
            RunExtent run = newRuns[nextRun - 1];
            long diff = currentRuns[nextRun - 1].getLength() - run.getLength();
            if (diff > 0L) {
               long start = run.getStart();
               arrayList3.add(new RunExtent(run.getLength() + start, diff));
            } else if (diff < 0L) {
               throw new RuntimeException("ClusterRun smaller on allocate");
            }
         }
         for (; nextRun < currentRuns.length; ++nextRun) {
            arrayList3.add(currentRuns[nextRun]);
         }
      } else if (fromCurSize == newLength) {
         t = null;
      } else {
         t = new RunChanges(newRuns.length - currentRuns.length + 1);
         RunExtent.mergeRuns(newRuns, currentRuns, (ArrayList)t.runs);
      }
      // Same cluster count: the run list stays, and only the first piece in sorted order gets the
      // new data size.
      if (t == null) {
         ArrayList pendingAttributes = new ArrayList(list.size());
         MergedRuns.sortAndCountRuns(list, pendingAttributes);
         ((FileNameAttribute2)pendingAttributes.get(0)).setDataSize(this.valueLength);
         return t;
      }
      ArrayDeque reuseIds = new ArrayDeque(list.size());
      // Pieces are removed last to first, and their ids are queued for reuse; when an extension
      // record exists, attributes other than the attribute list are removed through it.
      while (!list.isEmpty()) {
         Attribute attribute = (Attribute)list.remove(list.size() - 1);
         reuseIds.add(attribute.getAttributeId());
         if (this.fileRecord.extension != null && attribute.type != Attribute.typeAttributeList) {
            this.fileRecord.extension.removeAttribute(attribute, this.fileRecord);
            continue;
         }
         this.fileRecord.markDirty((byte)2);
         this.fileRecord.attributes.remove(attribute);
      }
      // With no runs left, the attribute goes back to an empty resident form under the first freed
      // id.
      if (currentRuns.length == 0) {
         this.addResident((Short)reuseIds.poll());
         return t;
      }
      int recordSize = ((NtfsVolume)this.fileSystem).recordSize;
      // Space left for run bytes in one record piece; e.g. recordSize 1024: 1024/512+1=3, then
      // 3*2+44=50, aligned to 56, so 1024-8-56=960, minus 64 for an unnamed header gives 896.
      int remaining = recordSize - 8 - (short)NtfsVolume.alignEight((short)(recordSize / 512 + 1) * 2 + 44);
      remaining -= this.attributeName != null ? NtfsVolume.alignEight(this.attributeName.length() * 2 + 64) : 64;
      ArrayDeque runsDeque = new ArrayDeque(Arrays.asList(currentRuns));
      FileNameAttribute2 target = null;
      long startVcn = 0L;
      // Each pass fills one new non-resident piece with as many runs as fit. It takes a freed id
      // first and allocates a new one once the freed ids run out.
      while (!runsDeque.isEmpty()) {
         short attributeId = reuseIds.isEmpty() ? this.fileRecord.allocateId() : ((Short)reuseIds.poll()).shortValue();
         ArrayList buffers = new ArrayList(Math.min(runsDeque.size(), remaining / 3));
         // Starts at 1 to count the zero terminator byte that is appended after the runs.
         int payloadBytes = 1;
         // Reset for each piece, so the first delta in every piece is the run's absolute start.
         long previousStart = 0L;
         long totalLength = 0L;
         RunExtent current;
         // Each run becomes a mapping pair: a header byte with the start-delta size in the high
         // nibble and the length size in the low one, then both values little-endian in the fewest
         // signed bytes. E.g. length 200 needs 2 bytes and delta 0x12345 needs 3, giving header
         // 0x32 and a chunk of 6.
         while ((current = (RunExtent)runsDeque.peek()) != null) {
            long deltaStart = current.getStart() - previousStart;
            byte length = 1;
            for (long d = current.getLength(); d > 127L || d < -128L; d >>= 8) {
               length = (byte)(length + 1);
            }
            byte start = 1;
            for (long d = deltaStart; d > 127L || d < -128L; d >>= 8) {
               start = (byte)(start + 1);
            }
            int chunkSize = length + 1 + start;
            if (chunkSize + payloadBytes > remaining) break;
            totalLength = current.getLength() + totalLength;
            runsDeque.poll();
            ByteBuffer buffer = AbstractSectorFileSystem.allocateBuffer(chunkSize, false);
            buffer.put((byte)(start << 4 | length));
            long value = current.getLength();
            for (; length > 0; length = (byte)(length - 1)) {
               buffer.put((byte)value);
               value >>= 8;
            }
            for (; start > 0; start = (byte)(start - 1)) {
               buffer.put((byte)deltaStart);
               deltaStart >>= 8;
            }
            previousStart = current.getStart();
            buffers.add(buffer);
            payloadBytes += chunkSize;
         }
         buffers.add(ByteBuffer.allocate(1));
         FileNameAttribute2 runAttribute = FileNameAttribute2.create(this.attributeType, this.attributeName, attributeId, startVcn, buffers, totalLength, payloadBytes);
         this.fileRecord.addAttribute(runAttribute);
         // The long at byte 24 of the new piece, plus one, is the cluster count at which the next
         // piece starts.
         startVcn = runAttribute.buffer.getLong(24) + 1L;
         if (target == null) {
            target = runAttribute;
         }
      }
      // Only the first piece records the allocated bytes at offset 40 and the value length.
      long allocated = RunExtent.sumLengths(currentRuns) * this.fileSystem.bytesPerCluster;
      target.buffer.putLong(40, allocated);
      target.markDirty((byte)1);
      target.setDataSize(this.valueLength);
      return t;
   }

   /**
    * Cuts the in-memory runs down to the clusters valueLength needs, rounded up; e.g. 5000 bytes
    * with 4096-byte clusters keeps 2. Clusters held in memory but never recorded in the attribute
    * pieces are released first.
    */
   public final void trimRuns(ArrayList attributes) {
      long length = this.valueLength;
      AbstractSectorFileSystem context = this.fileSystem;
      long clusterSize = context.bytesPerCluster;
      long nClusters = (length + clusterSize - 1L)
              / clusterSize;
      long l2 = RunExtent.sumLengths(this.runs);
      if (nClusters >= l2) {
         return;
      }
      DataRun run = MergedRuns.merge(attributes);
      if (l2 > RunExtent.sumLengths(run.getClusterRuns())) {
         RunExtent[] l = run.getClusterRuns();
         ArrayList released = new ArrayList(this.runs.length - l.length + 1);
         RunExtent.mergeRuns(this.runs, l, released);
         ((NtfsVolume) context).beginUpdate();
         ((NtfsVolume) context).clusterAllocator.release(released);
      }
      RunExtent[] trimmedRuns = this.runs;
      if (nClusters == 0L) {
         trimmedRuns = RunExtent.EMPTY;
      } else if (nClusters != RunExtent.sumLengths(this.runs)) {
         long l4 = nClusters;
         int toKeep = 0;
         // Keeps whole runs while the remainder exceeds them and cuts the run where the remainder
         // ends; e.g. runs (10,3),(50,4) with 5 clusters keep (10,3) and (50,2).
         do {
            if (l4 <= 0L) {
               trimmedRuns = Arrays.copyOf(this.runs, toKeep);
               break;
            }
            long length2 = this.runs[toKeep].getLength();
            if (l4 == length2) {
               trimmedRuns = Arrays.copyOf(this.runs, toKeep + 1);
               break;
            }
            if (l4 < length2) {
               trimmedRuns = Arrays.copyOf(this.runs, toKeep + 1);
               trimmedRuns[toKeep] = new RunExtent(this.runs[toKeep].getStart(), l4);
               break;
            }
            ++toKeep;
            l4 -= length2;
         } while (true);
      }
      this.initRuns(trimmedRuns, ((NtfsVolume) context).bytesPerCluster, false);
   }
}
