/*
 * Adds lazy index handling to a file record: the first call to getIndex builds an IndexTreeManager
 * for "$I30", and later calls reuse it. Lookups and insertions go through that one manager. flush
 * writes the manager before the record itself, then rebuilds the manager's caches when the record
 * write reports success. lookup and addEntry call getIndex while holding the record's lock.
 */
package app.ntfs;

import app.bits.AttributeException;
import com.google.android.gms.internal.measurement.H1_2;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class NtfsIndex extends FileRecord {
   public IndexTreeManager index;

   public NtfsIndex(ByteBuffer buffer, long offset) {
      super(buffer, offset);
   }

   @Override
   public final synchronized boolean flush(NtfsVolume volume) throws IOException {
      IndexTreeManager manager = this.index;
      if (manager != null) {
         manager.flush(volume);
      }

      // Cached node and bitmap data is dropped only after a successful record flush, and the index
      // is then reloaded under the root's name.
      boolean flushed = super.flush(volume);
      if (flushed) {
         manager = this.index;
         if (manager != null) {
            manager.nodeCache = null;
            manager.bitmapStream = null;
            manager.bitmapCache = null;
            manager.loadIndex(((IndexRoot) manager.indexRoot).getName(), volume);
         }
      }

      return flushed;
   }

   public final IndexTreeManager getIndex(NtfsVolume volume) {
      if (this.index == null) {
         this.index = new IndexTreeManager(this, "$I30", volume);
      }

      return this.index;
   }

   public final synchronized TreePath lookup(String name, NtfsVolume volume) throws IOException {
      return this.getIndex(volume).findPath(name, volume);
   }

   public final synchronized void addEntry(FileNameAttribute attribute, long recWord, NtfsVolume volume) throws IOException {
      IndexTreeManager manager = this.getIndex(volume);
      IndexEntry entry = new IndexEntry(recWord, attribute, volume.device.storage.useDirectBuffers());
      H1_2 charMap = volume.charMap;
      Comparable key;
      // The key is the cached sortKey if present; otherwise it is computed with the volume's
      // charMap, unless flag 2 is set, which leaves it null and ends in AttributeException.
      if (entry.sortKey == null) {
         if (entry.hasFlag(2)) {
            key = null;
         } else {
            entry.sortKey = entry.getKey(charMap);
            key = entry.sortKey;
         }
      } else {
         key = entry.sortKey;
      }

      if (key != null) {
         TreePath path = manager.findPath(key, volume);
         // A path that reached a level means the key already exists, so a duplicate is rejected
         // rather than inserted twice.
         boolean found = path.hasLevel();
         if (found) {
            throw new IOException("Entry already in Index " + entry);
         } else {
            // When the key is absent the top level is negative, and -level-1 turns it into the
            // slot passed to insertItem; e.g. -3 gives slot 2. manager.insert then works through
            // the path after the node has been changed.
            path.topNode().insertItem(-path.topLevel() - 1, entry);
            manager.insert(path, volume);
         }
      } else {
         throw new AttributeException("Null EntryKey: " + entry);
      }
   }
}
