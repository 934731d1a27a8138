package archive;

import app.bits.FileNode;
import app.bits.RunExtent;
import app.bits.UnlinkedNode;

/**
 * The root directory of an exFAT volume. It has no entry set of its own, so its size is that of
 * its cluster chain.
 */
public final class RootEntry extends ExFatFile implements UnlinkedNode {

  public RootEntry(FileNode parent, String name, ExFatVolume2 vol) {
    super(parent, name, vol);
  }

  @Override
  public long getSize() {
    return extents == null ? 0L : RunExtent.sumLengths(extents.runs) * cache.getBytesPerCluster();
  }
}
