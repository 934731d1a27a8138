/*
 * Serves a file's bytes from its run list, starting at the given volume offset and limited to
 * length bytes.
 */
package fs.ext;

import app.bits.RunList;
import app.io.AbstractSectorFileSystem;
import app.io.BoundedClusterRunSource;

public final class CachedFile extends BoundedClusterRunSource {
    public CachedFile(AbstractSectorFileSystem abstractSectorFileSystem, long offset, RunList clusterMapExtentReader, long length) {
        super(abstractSectorFileSystem, offset, clusterMapExtentReader, length);
    }
}
