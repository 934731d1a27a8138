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
   public final synchronized boolean flush(Volume volume) throws IOException {
      IndexTreeManager manager = this.index;
      if (manager != null) {
         manager.flush(volume);
      }

      boolean flushed = super.flush(volume);
      if (flushed) {
         manager = this.index;
         if (manager != null) {
            manager.cachedRoot = null;
            manager.cachedBlock = null;
            manager.cachedPath = null;
            manager.reload(((IndexRoot) manager.rootAttribute).rootNode(), volume);
         }
      }

      return flushed;
   }

   public final IndexTreeManager getIndex(Volume volume) {
      if (this.index == null) {
         this.index = new IndexTreeManager(this, "$I30", volume);
      }

      return this.index;
   }

   public final synchronized TreePath lookup(String name, Volume volume) throws IOException {
      return this.getIndex(volume).findPath(name, volume);
   }

   public final synchronized void addEntry(FileNameAttribute attribute, long recWord, Volume volume) throws IOException {
      IndexTreeManager manager = this.getIndex(volume);
      IndexEntry entry = new IndexEntry(recWord, attribute, volume.state.config.isDirect());
      H1_2 charMap = volume.charMap;
      Comparable key;
      if (entry.cachedKey == null) {
         if (entry.hasFlag(2)) {
            key = null;
         } else {
            entry.cachedKey = entry.getKey(charMap);
            key = entry.cachedKey;
         }
      } else {
         key = entry.cachedKey;
      }

      if (key != null) {
         TreePath path = manager.findPath(key, volume);
         boolean found = path.hasLevel();
         if (found) {
            throw new IOException("Entry already in Index " + entry);
         } else {
            path.topNode().insert(-path.topLevel() - 1, entry);
            manager.update(path, volume);
         }
      } else {
         throw new AttributeException("Null EntryKey: " + entry);
      }
   }
}
