package fs.ext;

import app.bits.ClusterMap;
import app.io.AbstractSectorFileSystem;
import app.io.BoundedClusterRunSource;

public final class CachedFile extends BoundedClusterRunSource {
    public CachedFile(AbstractSectorFileSystem abstractSectorFileSystem, long offset, ClusterMap clusterMapExtentReader, long length) {
        super(abstractSectorFileSystem, offset, clusterMapExtentReader, length);
    }
}
