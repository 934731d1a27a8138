package archive;

import app.bits.UnlinkedNode;

/**
 * The root directory of a FAT32 volume: the cluster chain that starts at the boot sector's root
 * cluster. It has no directory entry of its own.
 */
public class FatRootNode extends FatEntry implements UnlinkedNode {

   public FatRootNode(FatVolume volume, int rootCluster) {
      super(null, 0, "/", 0L, rootCluster, volume);
      this.attributes = 16;
   }
}
