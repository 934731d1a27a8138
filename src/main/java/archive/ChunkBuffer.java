/*
 * Keeps a window of FAT entries read from the first FAT copy. loadChunk fills the window around an
 * entry index, with the start aligned by sectorBase and the end clipped at the end of the FAT.
 * decodeRange hands a sector-aligned span of that buffer to the device once for each FAT copy and
 * then restores the buffer's position and limit.
 */
package archive;

import app.io.AbstractSectorFileSystem;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ChunkBuffer {

  public final ExFatVolume archive;
  public final ByteBuffer buffer;
  public final int chunkSize;
  public int currentChunk;
  public int chunkLimit;

  public ChunkBuffer(ExFatVolume f, int totalPacket, int clusterSize) {
    archive = f;
    // MIN_VALUE marks that no window has been loaded yet.
    currentChunk = Integer.MIN_VALUE;
    chunkLimit = Integer.MIN_VALUE;
    buffer = AbstractSectorFileSystem.allocateBuffer(totalPacket, f.device.storage.useDirectBuffers());
    // Buffer bytes divided by clusterSize; loadChunk compares it with entry counts when clipping.
    chunkSize = totalPacket / clusterSize;
  }

  public final void loadChunk(int index) {
    final ByteBuffer buf = buffer;
    // The index is read as unsigned, so entry 1000 with 4-byte entries sits at byte 4000 before
    // being aligned down with sectorBase.
    final long offset = (((long)index)& 0xFFFFFFFFL)*archive.fatEntrySize;
    final long indexOffset = offset & archive.sectorBase;
    int first = (int)(indexOffset/archive.fatEntrySize);
    chunkLimit = currentChunk;
    ((Buffer) buf).clear();
    if (first+chunkSize>archive.fatEntryCount) {
      // chunk goes past fat boundary, need to adjust it
      ((Buffer) buf).limit((archive.fatEntryCount-first)*archive.fatEntrySize);
    }
    archive.device.read(buf, archive.volumeOffset+archive.fatOffsets[0]+indexOffset);
    ((Buffer) buf).flip();
    currentChunk = first;
    chunkLimit = buf.limit();
    // chunkLimit becomes the index one past the last entry actually read; for example, 512 bytes
    // of 4-byte entries from entry 1024 give 1152.
    chunkLimit = currentChunk + chunkLimit / archive.fatEntrySize;
    synchronized (archive.clusterBitmap) {
      int limit = archive.clusterBitmap.length();
      if (limit < archive.fatEntryCount) {
        // While the cluster bitmap is still shorter than the FAT, a window that crosses the
        // bitmap's end lets markSegments extend it from these entries.
        if (currentChunk <= limit && chunkLimit > limit) archive.markSegments(currentChunk, limit, buf);
      }
    }
  }

  public final void decodeRange(int start, int max) throws IOException {
    final long page = archive.sectorBase;
    final ByteBuffer buf = buffer;
    final int limit = buf.limit();
    try {
      ((Buffer) buf).limit(max+ archive.sectorSize-1& (int)page);
      for (int i = 0; i< archive.fatCount; i++) {
        ((Buffer) buf).position((int)page&start);
        archive.device.readBlock(buf, archive.volumeOffset+ archive.fatOffsets[i]+ currentChunk * archive.fatEntrySize +buf.position(),3);
      }
    } finally {
      ((Buffer) buf).position(0);
      ((Buffer) buf).limit(limit);
    }
  }

}
