/*
 * A ClusterRunSource whose length is fixed at construction: the requested length, capped by
 * constrainLength at the bytes its runs cover.
 */
package app.io;

import app.bits.RunList;
import app.bits.RunExtent;

public class BoundedClusterRunSource extends ClusterRunSource {
    public final long finalLength;

    public BoundedClusterRunSource(AbstractSectorFileSystem fileSystem, long baseOffset, RunList bitSet, long length) {
        this(fileSystem, baseOffset, bitSet.getRuns(), length);
    }

    public BoundedClusterRunSource(AbstractSectorFileSystem fileSystem, long baseOffset, RunExtent[] runs, long length) {
        super(fileSystem, runs, baseOffset);
        // Must run after super, because constrainLength reads the runEnds built there.
        finalLength = constrainLength(length);
    }

    @Override
    public final long getLength() {
        return finalLength;
    }
}
