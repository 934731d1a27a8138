/*
 * Builds and reads exFAT directory entry sets for one file. encodeName lays out a primary entry, a
 * stream extension and one name entry for every 15 characters of the name. writeHeader then fills
 * in the attributes, first cluster, timestamps, flags and lengths, and computes the checksum over
 * the whole set last. The static helpers writeTimestamp, readTimestamp, findEntry and readName are
 * shared with the file system's entry reader, which reads the same 32-byte slot offsets.
 * writeHeader must run after the set is laid out, because it finds the stream extension by
 * scanning from the second slot.
 */
package archive;

import app.bits.AttributeException;
import app.bits.FileNode;
import app.hash.NameHasher;
import app.io.AbstractSectorFileSystem;

import java.nio.ByteBuffer;
import java.util.TimeZone;

public class ExFatFile extends ArchiveNode {

  public short attributes;
  /**
   * When true, the file's clusters are taken as one contiguous run from the first block, and the
   * FAT chain is not followed.
   */
  public boolean noFatChain;
  public long dataLength;
  /**
   * Written back as byte 1 of the stream extension; new files start with 1.
   */
  public byte secondaryFlags;

  public ExFatFile(FileNode parent, int cachedID, ExFatVolume vol, long cdate) {
    super(parent, cachedID, vol, cdate);
  }

  public ExFatFile(FileNode parent, String name, ExFatVolume2 vol) {
    // Creation time is the current time truncated to 10 ms, so 1234567 ms becomes 1234560;
    // Integer.MIN_VALUE is passed as the cached ID.
    super(parent, Integer.MIN_VALUE, vol, ((System.currentTimeMillis() / 10) * 10));
    rawName = name;
    attributes = 0;
    noFatChain = false;
    secondaryFlags = 1;
  }

  @Override
  public final ByteBuffer encodeName(String name) {
    int len = name.length();
    // One name entry per 15 UTF-16 characters, rounded up: a 20-character name needs 2, so the
    // buffer holds (2 + 2) * 32 = 128 bytes.
    int entries = (len + 14) / 15;
    ByteBuffer buffer = AbstractSectorFileSystem.allocateBuffer((2 + entries) * 32, false);
    buffer.put((byte)0x85);
    // The secondary count covers the stream extension plus every name entry.
    buffer.put((byte)(entries + 1));
    buffer.putShort(attributes);
    // The stream extension starts in the second 32-byte slot; its byte 3 holds the name length in
    // characters and bytes 4-5 hold the name hash from the volume's hasher.
    buffer.put(32, (byte)0xc0);
    buffer.put(32 + 3, (byte)len);
    buffer.putShort(32 + 4, ((ExFatVolume2)cache).cache.hash(name));

    // name entries, 15 characters each
    buffer.position(32 * 2);
    int i = 0;
    while (i < len) {
      // Each name entry opens with type 0xC1 and a zero flag byte, so 2 bytes plus 15 two-byte
      // characters fill exactly 32 bytes and the next entry starts aligned.
      buffer.put((byte)0xc1);
      buffer.put((byte)0);
      int j = 0;
      while (j < 15 && i < len) {
        buffer.putChar(name.charAt(i++));
        j++;
      }
    }

    // Creation time goes to bytes 8, 20 and 22 of the primary entry, the same offsets readEntry
    // reads.
    writeTimestamp(buffer, this.fileId, 8, 20, 22);
    try {
      // Passing true also stores the first cluster; an AttributeException here means no stream
      // extension was found, and it is rethrown unchecked.
      writeHeader(buffer, true);
    } catch (AttributeException q) {
      throw new RuntimeException(q);
    }
    return buffer;

  }

  @Override
  public final int nameLength(String text) {
    // Same size rule as encodeName: a 20-character name gives (2 + 2) * 32 = 128.
    return (2 + ((text.length() + 14) / 15)) * 32;
  }

  @Override
  public final boolean hasAttribute(byte attrib) {
    // True only if every bit of attrib is set, e.g. attributes 0x30 with attrib 0x10 gives true.
    return (attributes & attrib) == attrib;
  }


  @Override
  public final boolean isValidFlag(byte flag) {
    // Only the low seven bits may be set; 0x80 is rejected.
    return (flag & ~0x7f) == 0;
  }

  @Override
  public final boolean isEncrypted() {
    return false;
  }

  @Override
  public final void setSize(long size) {
    // With attribute bit 16 set, the size is rounded up to whole clusters: 5000 bytes with
    // 4096-byte clusters becomes 8192.
    if (this.hasAttribute((byte)16)) {
    	// round up to a whole number of clusters
    	long bpc = cache.getBytesPerCluster();
    	size = ((size + bpc - 1) / bpc) * bpc;
    }
    this.dataLength = size;
  }

  @Override
  public final void writeHeader(ByteBuffer buffer, boolean first) throws AttributeException {
    buffer.putShort(4, this.attributes);

    // Finds the first slot from offset 32 whose type has low five bits 0, which the 0xC0 stream
    // extension written by encodeName matches.
    int eosLoc = findEntry(buffer, (byte)0, 0, 32, buffer.capacity());

    if (eosLoc == Integer.MIN_VALUE) {
      throw new AttributeException("Stream Extension not found");
    }


    if (first) {
      buffer.putInt(eosLoc + 20, this.getFirstBlock());
    }

    // Unless bit 0x10000000 of offsetFlags is set, the modification time is refreshed to now,
    // truncated to 10 ms.
    if ((offsetFlags & 0x10000000) == 0) {
      size = ((System.currentTimeMillis() / 10) * 10);
    }
    writeTimestamp(buffer, size, 12, 21, 23);

    // The access time is always the current DOS time, written at byte 16.
    writeTimestamp(buffer, ArchiveNode.currentDosTime(), 16, 24, 24);


    buffer.put(eosLoc + 1, secondaryFlags);

    long size = getSize();
    // The same length is written at both +8 and +24 of the stream extension.
    buffer.putLong(eosLoc + 8, size);

    buffer.putLong(eosLoc + 24, size);

    buffer.position(0);

    // checksum over the entry set, skipping the checksum field itself
    int start = buffer.position();
    int len = buffer.capacity() + start;
    int hash = 0;
    // Only the low 16 bits of the fold are kept; bytes are fed strictly in order, so any later
    // change to the set needs a new checksum.
    hash = NameHasher.hashStep(hash, buffer.get(start));
    hash = NameHasher.hashStep(hash, buffer.get(start + 1));
    for (int i = start + 4; i < len; i++) {
      hash = NameHasher.hashStep(hash, buffer.get(i));
    }
    buffer.putShort(2, (short)hash); //Checksum


    buffer.position(0);
  }

  /**
   * Writes when in DOS form at off, reads it back, and stores the part lost by that form at _10ms
   * in 10 ms units, so a 1230 ms remainder gives 123. The byte at offtz gets the default zone's
   * raw offset in 15-minute steps, so UTC+1 gives 4.
   */
  public static void writeTimestamp(ByteBuffer buffer, long when, int off, int _10ms, int offtz) {
    buffer.position(off);
    ArchiveNode.writeDosTime(buffer, when);

    long l = readDosTime(off, buffer);
    buffer.put(_10ms, (byte)((when - l) / 10));
    buffer.put(offtz, (byte)((long)TimeZone.getDefault().getRawOffset() / (15 * 60000)));


  }

  /**
   * Scans 32-byte slots from entryStart while below start + len, matching only the low five bits
   * of each type byte; returns Integer.MIN_VALUE when nothing matches.
   */
  public static int findEntry(ByteBuffer eosBuf, final byte type, final int start, int entryStart,
                               int len) {
    for (int i = entryStart; i < start + len; i += 32) {
      int eos = eosBuf.get(i) & 0x1f;
      if (eos == type) {
        return i;
      }
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Reads ns UTF-16 characters from q, 15 per name entry, then skips the two type and flag bytes
   * that open the next entry; for ns = 20 it reads 15 characters, skips 2 bytes and reads 5 more.
   */
  public static String readName(int ns, int q, ByteBuffer buffer) {
    StringBuilder sb = new StringBuilder(ns);
    int i = 0;
    while (i < ns) {
      int k = 0;
      while (i < ns && k < 15) {
        sb.append(buffer.getChar(q));
        i++;
        k++;
        q = q + 2;
      }
      q = q + 2;
    }
    return sb.toString();

  }

  public static long readTimestamp(
    int absTime,
    int _10msLoc,
    ByteBuffer buffer,
    int tzLoc) {
    // With bit 7 set the offset byte holds the UTC offset (7-bit signed, 15-minute steps) of the
    // local time stored; without it the time is taken as local time here.
    int tz = buffer.get(tzLoc);
    // The shift pair sign-extends the low seven bits: offset byte 0x84 means +4 steps, or 60
    // minutes, so the default zone's offset at local is added and one hour subtracted; the 10 ms
    // byte adds up to 2550 ms.
    long local = readDosTime(absTime, buffer);
    return local +
           ((buffer.get(_10msLoc) & 0xff) * 10) + ((tz & 0x80) == 0 ? 0 :
                                                   TimeZone.getDefault().getOffset(local) - (tz << 25 >> 25) * (15 * 60000));
  }

  @Override
  public long getSize() {
    return this.dataLength;
  }

  @Override
  public final String getName() {
    return this.rawName;
  }
}
