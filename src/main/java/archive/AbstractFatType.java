/*
 * Wraps a volume object so it can serve as an EntryFactory and TaskHandle. getSize reports free
 * space by first having the volume load its FAT to full length, then counting clear bits in the
 * shared cluster bitmap under that bitmap's lock. getExtents and flushVolume pass through to the
 * volume, which is why every method casts the stored object to the type it needs.
 */
package archive;

import app.bits.RunList;
import cache.Cache;
import common.BufferPool;
import com.google.android.gms.common.internal.Preconditions;
import tasks.Registry;
import tasks.StorageHost;
import tasks.StorageListener;
import tasks.TaskHandle;

import android.content.Context;

import java.util.LinkedHashMap;

public abstract class AbstractFatType implements EntryFactory, TaskHandle {
   /**
    * Holds a StorageHost, a FatVolume or a LinkedHashMap depending on the constructor used, and
    * each method casts it, so a method works only when the object has the type that method casts
    * to.
    */
   public final Object volume;

   public AbstractFatType(StorageHost host) {
      Preconditions.checkNotNull(host);
      this.volume = host;
   }

   @Override
   public long getSize() {
      ((FatVolume)this.volume).ensureLength(((FatVolume)this.volume).clusterCount);

      int freeClusters;
      // Length and cardinality are read under one lock so the free count comes from a single
      // bitmap state.
      synchronized(((FatVolume)this.volume).clusterBitmap) {
         freeClusters = ((FatVolume)this.volume).clusterBitmap.length() - ((FatVolume)this.volume).clusterBitmap.cardinality();
      }

      // The mask reads the count as unsigned before multiplying, for example 1000 free clusters of
      // 4096 bytes gives 4096000 bytes.
      return ((long)freeClusters & 4294967295L) * (long)((FatVolume)this.volume).bytesPerCluster;
   }

   @Override
   public Registry getRegistry() {
      throw null;
   }

   @Override
   public StorageListener getStorageListener() {
      throw null;
   }

   @Override
   public Context getContext() {
      throw null;
   }

   @Override
   public RunList getExtents(ArchiveNode entry) {
      return ((FatVolume)this.volume).getRuns(entry);
   }

   @Override
   public Cache getCache() {
      throw null;
   }

   @Override
   public BufferPool getBufferPool() {
      throw null;
   }

   /**
    * The listener is released through StorageHost before it is closed.
    */
   public void flushVolume() {
      StorageListener listener = ((StorageHost)this.volume).listener;
      StorageHost.release(listener);
      listener.close();
   }

   public AbstractFatType() {
      this.volume = new LinkedHashMap<>();
   }

   public AbstractFatType(FatVolume volume) {
      this.volume = volume;
   }
}
