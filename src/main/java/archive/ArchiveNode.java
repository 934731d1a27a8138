/*
 * Abstract directory entry of a FAT-style volume. It keeps its byte offset inside the parent
 * directory in the low 28 bits of offsetFlags and uses the top four bits as pending-write flags.
 * Bit 31 set means the entry is not on disk yet. The class packs and unpacks DOS date/time words
 * and reads an entry's header bytes from the parent's channel. It bases equality and ids on the
 * first cluster, or on parent and offset when there is none. writeDirectory places a new entry's
 * bytes into free 32-byte slots. Subclasses supply the attribute tests, name encoding and header
 * layout.
 */
package archive;

import app.bits.AttributeException;
import app.bits.RunList;
import app.bits.FileNode;
import app.bits.NameKey;
import app.bits.RunExtent;
import app.io.AbstractSectorFileSystem;
import app.storage.FileUtils;
import app.storage.VirtualFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public abstract class ArchiveNode extends FileNode  {

  /**
   * Shared by readDosTime, which locks it because Calendar is not thread-safe.
   */
  public static final Calendar calendar = Calendar.getInstance();

  public int offsetFlags; // directory offset; bit 31 is set while the entry is not yet written to its directory
  /**
   * First cluster when nonzero; otherwise getFirstBlock falls back to the start of the first
   * extent.
   */
  public int cachedId;
  public RunList extents;
  public String rawName;

  public ArchiveNode(FileNode parent, int offset, ExFatVolume cache, long fileId) {
    super(cache, parent, fileId);
    this.offsetFlags = offset;
  }

  /**
   * Check if current entry contains supplied bit value
   */
  public abstract boolean hasAttribute(byte attribute);

  public abstract boolean isValidFlag(byte flag);

  public abstract ByteBuffer encodeName(String name);

  public abstract int nameLength(String name);

  public abstract void setSize(long size);

  public abstract void writeHeader(ByteBuffer b, boolean updateModifyTime) throws AttributeException;

  public static void writeDosTime(ByteBuffer data, long timeStamp) {
    // A zero timestamp is stored as four zero bytes rather than as an encoded date.
    if (timeStamp == 0) data.putInt(0);
    else {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeStamp);
      writeDosDateTime(data, cal);
    }
  }

  public static void writeDosDateTime(ByteBuffer data, Calendar cal) {
    // Time word packs hour in bits 11-15, minute in bits 5-10 and seconds halved in bits 0-4, e.g.
    // 13:45:30 gives (13<<11)|(45<<5)|15 = 28079.
    data.putShort((short)((cal.get(Calendar.HOUR_OF_DAY)<<11)|(cal.get(Calendar.MINUTE)<<5) |
        (cal.get(Calendar.SECOND)/2)));
    // Date word holds years since 1980 in bits 9-15, month 1-12 in bits 5-8 and day in bits 0-4;
    // Calendar months start at 0, hence the +1.
    int val = ((cal.get(Calendar.YEAR)-1980)<<9)|((cal.get(Calendar.MONTH)+1)<<5);
    data.putShort((short)(val|cal.get(Calendar.DAY_OF_MONTH)));
  }

  public static long readDosTime(int offset, ByteBuffer table) {
    short shortTime = table.getShort(offset);
    // getShort sign-extends, so the mask keeps the word as an unsigned 0-65535 value before the
    // bit fields are taken apart.
    int time = ((int)shortTime) & 0xFFFF;
    final short shortDate = table.getShort(offset+2);
    int date = ((int)shortDate) & 0xFFFF;
    synchronized (calendar) {
      // Reverses the packing in writeDosDateTime; seconds are doubled back, so any odd second lost
      // on write stays lost.
      calendar.set((date>>9)+1980, ((date&511)>>5)-1, date&31, time>>11, (time&2047)>>5,(time&31)*2);
      calendar.set(Calendar.MILLISECOND,0);
      return calendar.getTimeInMillis();
    }
  }

  /**
   * Get current time at DOS precision
   */
  public static long currentDosTime() {
    // Round-trips the clock through the 4-byte encoding, so the result has exactly the 2-second
    // precision that is stored on disk.
    ByteBuffer b = ByteBuffer.allocate(4);
    writeDosTime(b, System.currentTimeMillis());
    ((Buffer) b).clear();
    return readDosTime(0, b);
  }

  /**
   * Load header chunk for current entry
   */
  public ByteBuffer readHeader(FileChannel f) throws IOException {
    // The buffer is sized to nameLength(rawName) and filled from getOffset() in the parent's
    // channel; a read of zero or less bytes reports the path as not found.
    ByteBuffer b = ByteBuffer.allocate(nameLength(rawName));
    b.order(ByteOrder.LITTLE_ENDIAN);
    if(f.read(b, getOffset())<=0) throw new FileNotFoundException(FileUtils.pathOf(this));
    ((Buffer) b).flip();
    return b;
  }

  public abstract boolean isEncrypted();

  @Override
  public final boolean isHidden() { return hasAttribute((byte) 2); }

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof ArchiveNode) {
      ArchiveNode other = (ArchiveNode)obj;
      if (obj==this) return true;
      // Unwritten entries have no stable position, so they compare by full path, ignoring case.
      if (!exists()) return FileUtils.pathOf(this).equalsIgnoreCase(FileUtils.pathOf(other));
      else if (other.cachedId == cachedId && other.cache == cache) {
        // With no first cluster, two existing entries are equal only if they share a parent and a
        // directory offset.
        if (cachedId == 0) return other.parent.equals(parent) && other.getOffset() == getOffset();
        else return true;
      }
    }
    return false;
  }

  @Override
  public final boolean exists() { return (offsetFlags & 0x80000000) == 0; }

  public final int getFirstBlock() {
    int x = cachedId;
    if (x == 0 && extents != null) {
      RunExtent[] runs = extents.runs;
      x = (int)(runs.length == 0 ? 0 : runs[0].getStart());
    }
    return x;
  }

  @Override
  public long getId() {
    final int x = getFirstBlock();
    if (x == 0) {
      // Fallback id without a cluster: offset 64 under a parent at cluster 5 gives (64<<27)|5; an
      // unwritten entry mixes fileId with the name's hash.
      return exists() ? (long) getOffset()<<27 | ((ArchiveNode) parent).getFirstBlock() : fileId ^ ((long) getName().hashCode())<<31;
    } else return x;
  }

  /**
   * Strips the flag bits 0x80000000, 0x40000000, 0x20000000 and 0x10000000 that EntryWriter and
   * setExtents set.
   */
  public final int getOffset() { return offsetFlags&0x0fffffff; }

  @Override
  public final VirtualFile getParent() { return (ArchiveNode)parent; }

  /**
   * Upper-casing the name keeps hashCode consistent with the case-insensitive path comparison in
   * equals.
   */
  @Override
  public final int hashCode() { return getName().toUpperCase().hashCode(); }

  @Override
  public boolean isDirectory() { return hasAttribute((byte)0x10); }

  @Override
  public boolean isVirtual() { return false; }

  public final void setExtents(RunList newExtents) {
    // Only a change from no clusters to some clusters sets the 0x60000000 flags.
    if (extents != null && !newExtents.equals(extents)) if (extents.runs.length == 0 && newExtents.runs.length != 0)
      offsetFlags |= 0x60000000; // mark entry to be rewritten on close
    extents = newExtents;
  }

  public boolean isDotEntry() {
    String name = getName();
    return ".".equals(name)||"..".equals(name);
  }

  /**
   * Always true for type 4, otherwise check super
   */
  @Override
  public final boolean isCaseSensitive(int type) { return type == 4 || super.isCaseSensitive(type); }

  public void copyFrom(ArchiveNode other) {
    offsetFlags = other.offsetFlags;
    cachedId = other.cachedId;
    // Shares the same RunList reference with the source entry.
    extents = other.extents;
  }

  public final void writeDirectory(ByteBuffer bytes, FileChannel f, ExFatVolume v) throws IOException {
    final ByteBuffer b;
    final int clusterSize = v.bytesPerCluster;
    final long islandSize = v.sectorBase;
    // readOffset is where in the directory the buffer's first byte lies, and cursor counts
    // consecutive usable bytes found so far.
    int readOffset = 0, cursor = 0;
    boolean hasLastEntry = false, writtenSlack = false;
    // Two clusters of room, so that a run of free slots can cross a cluster boundary.
    b = AbstractSectorFileSystem.allocateBuffer(clusterSize<<1, isCaseSensitive(1));
    if (f.read(b)<=0) {
      f.read(b);
      throw new IOException("Failed to read existing directory");
    }
    ((Buffer) b).flip();
    // find a run of usable slots large enough for the new entries
    while (cursor < bytes.limit()) {
      // When both halves have been scanned, the second cluster is moved to the front and the next
      // one is read behind it; at end of file, a zeroed cluster is appended and used as slack.
      if (!b.hasRemaining()) {
        if (b.limit() == clusterSize) {
          writtenSlack = true;
          ((Buffer) b).limit(b.capacity());
          break;
        } else {
          // read the next cluster of the directory
          ((Buffer) b).limit(b.capacity());
          ((Buffer) b).position(clusterSize);
          b.compact();
          readOffset+=clusterSize;
          if (f.read(b) <= 0) {
            b.put(new byte[clusterSize]);
            ((Buffer) b).position(clusterSize);
            writtenSlack = true;
            break;
          }
          ((Buffer) b).limit(b.position());
          ((Buffer) b).position(clusterSize);
        }
      }
      final byte b1 = b.get();
      ((Buffer) b).position(b.position()+31);
      if (b1 == 0x0) hasLastEntry = true;
      // Once the 0x00 end marker is seen, every later slot counts as free; before that, an in-use
      // slot restarts the count.
      if (!hasLastEntry && !isValidFlag(b1)) cursor = 0;
      else cursor+=32;
    }
    final int start = b.position()-cursor;
    // Storing the plain offset also clears bit 31, so exists() is true from here on.
    offsetFlags = readOffset + start;
    ((Buffer) b).position(start);
    b.put(bytes);
    final int mask = (int)islandSize;
    cursor = start & mask;
    // Start is ANDed with sectorBase and the end is position plus sectorSize-1 ANDed with it, so
    // only the sectors that were touched are written, or up to capacity when slack was added.
    final int end = writtenSlack ? b.capacity() : mask & b.position()+v.sectorSize-1;
    ((Buffer) b).position(cursor);
    ((Buffer) b).limit(end);
    f.write(b, readOffset+cursor);
  }

  @Override
  public final FileNode getParentNode() { return (ArchiveNode)parent; }

  @Override
  public Object getIdentity() {
    // Without a cluster, identity is the parent's key paired with this entry's name.
    return cachedId == 0 ? new NameKey(((ArchiveNode)parent).getKey(),getName()) : super.getIdentity();
  }

  @Override
  public final String toString() { return getName()+" "+extents+" - "+Long.toHexString(cache.getVolumeId()); }

}
