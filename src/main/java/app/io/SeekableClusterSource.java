/*
 * A ClusterSource that can also seek, be trimmed by a byte count, and be closed; ClusterRunSource
 * copies its runs for such sources.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;

public interface SeekableClusterSource extends ClusterSource, Closeable {
    public void seekTo(long newPosition);

    public void trim(long bytes) throws IOException;

    @Override
    public long getLength();
}
