/*
 * File handle that writes a node's data through its cluster runs. On close, it relinks clusters
 * when the runs differ from the entry's recorded extents. If any flag bits are set in offsetFlags,
 * it either inserts a new directory entry or rewrites the existing header after checking that the
 * slot still holds the same name. It then clears the flags and updates cached copies in the
 * volume. trim enforces the size limit of some volume types and sets the flags that make close
 * rewrite the header.
 */
package archive;

import app.bits.CacheKey;
import app.bits.RunList;
import app.bits.FileNode;
import app.bits.RunExtent;
import app.bits.UnlinkedNode;
import app.handles.FileHandle;
import app.io.ClusterRunSource;
import app.io.SeekableClusterSource;
import app.storage.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public final class EntryWriter extends ClusterRunSource implements SeekableClusterSource, FileHandle {

  public final ArchiveNode entry;

  public EntryWriter(ExFatVolume stream, ArchiveNode node, RunList extents) {
    super(stream, extents.getRuns(), stream.volumeOffset+ stream.clusterBase);
    this.entry = node;
    final long size = node.getSize();
    // A stored size that constrainLength would change is reset through seekTo, which only updates
    // the entry's size.
    if (size != constrainLength(size)) {
      seekTo(constrainLength(size));
    }
  }

  @Override
  public final long getLength() { return entry.getSize(); }

  @Override
  public final void close() throws IOException {
    // runs are the writer's current clusters; the entry's extents are what was last recorded for
    // it.
    final RunList oldExtents = new RunList(runs), toCheck = entry.extents;
    if (!toCheck.equals(oldExtents)) {
      // relink clusters when the extents changed
      final ExFatVolume caching = (ExFatVolume) fileSystem;
      caching.linkClusters(entry, toCheck, oldExtents);
      entry.setExtents(oldExtents);
    }
    // Any of the top four flag bits means the directory still needs writing.
    if ((entry.offsetFlags & 0xf0000000) != 0) {
      // Not yet on disk: the name is encoded and placed by writeDirectory while the parent is
      // locked.
      if (!entry.exists()) {
        synchronized (entry.cache.acquireLock(entry.parent)) {
          try {
            FileChannel f = entry.parent.openWriteChannel();
            final ArchiveNode a = entry;
            final ByteBuffer bytes = a.encodeName(a.rawName);
            if ((a.offsetFlags&0x10000000) == 0)
              a.size = ArchiveNode.currentDosTime();
            a.writeDirectory(bytes, f, (ExFatVolume) a.cache);
            ArchiveNode r = (ArchiveNode)entry.parent;
            r.cache.addCachedChild(r, entry);
            f.close();
          } finally {
            entry.cache.releaseLock(entry.parent);
          }
        }
      } else {
        // Bit 0x20000000 is set by trim and is passed on as writeHeader's updateModifyTime
        // argument.
        boolean dontAddChild = (entry.offsetFlags & 0x20000000) == 0x20000000;
        if (!(entry instanceof UnlinkedNode)) {
          synchronized (entry.cache.acquireLock(entry.parent)) {
            try {
              FileChannel f = ((ArchiveNode) entry.parent).openWriteChannel();
              final ArchiveNode a = entry;
              ByteBuffer bytes = a.readHeader(f);
              final ExFatVolume caching = (ExFatVolume) a.cache;
              final ByteBuffer slice = bytes.slice();
              // 0xE5 marks a deleted entry
              if (slice.get(0) == -27)
                throw new IOException("Attempt to update deleted file!");
              slice.order(ByteOrder.LITTLE_ENDIAN);
              // Re-parses the slot at the entry's offset so that a header is never written over a
              // different file's entry.
              ArchiveNode c = caching.factory
                  .readEntry(a.parent, a.getOffset(), slice, slice.position(), slice.limit());
              if (!c.getName().equals(a.getName()))
                throw new IOException("Directory Consistency Check Failed: " + c.getName() + " != " + a.getName());
              a.writeHeader(bytes, dontAddChild);
              f.write(bytes, a.getOffset());
              f.close();
            } finally {
              entry.cache.releaseLock(entry.parent);
            }
          }
        }
      }
      // Keeps only the offset, clearing every pending flag so a second close writes nothing.
      entry.offsetFlags = entry.getOffset();
      // remove from entry cache if present
      final ExFatVolume caching = (ExFatVolume) entry.cache;
      if (caching.entryCache != null) caching.entryCache.remove(entry);
      if (!(entry instanceof UnlinkedNode)) {
        ArchiveNode parent = (ArchiveNode) entry.parent;
        CacheKey key = new CacheKey(parent.getKey());
        FileNode[] entries = (FileNode[]) caching.nodeCache.get(key);
        if (entries != null) caching.nodeCache.put(key, entries);
        if (entries != null) {
          // A cached sibling with the same name in the parent's listing receives this entry's
          // offset, id and extents.
          int i = FileUtils.indexOfName(entries, entry.getName(), caching.isCaseSensitive());
          if (i != -1) {
            ArchiveNode existing = ((ArchiveNode) entries[i]);
            if (existing != null) existing.copyFrom(entry);
          }
        }
      }
    }
  }

  @Override
  public final void seekTo(long size) { entry.setSize(size); }

  @Override
  public final void trim(long oldLength) throws IOException {
    // check to be sure file is not greater than max specification
    ExFatVolume e = (ExFatVolume)fileSystem;
    long maxSpecLimit = Long.MAX_VALUE;
    int ordinal = e.getType().ordinal();
    // Volume types 1 to 3 cap file size at 2^32-1 bytes; other types have no limit here.
    if (ordinal == 1 || ordinal == 2 || ordinal == 3) {
      maxSpecLimit = (1L<<32)-1;
    }
    if (oldLength > maxSpecLimit) throw new IOException("Exceeded System Max File Size");
    long length = RunExtent.sumLengths(runs);
    e.stream.resize(this, oldLength);
    // Marks the header for rewriting; an empty run list also sets 0x40000000.
    entry.offsetFlags|=0x20000000;
    if (length == 0) entry.offsetFlags|=0x60000000;
  }

  @Override
  public final boolean isDirectory() { return entry.isDirectory(); }

  @Override
  public final String toString() {
    return FileUtils.pathOf(entry);
  }

}
