package alloc;

import app.bits.RunExtent;
import app.io.ClusterRunSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * The free clusters of a volume, kept in memory from its cluster bitmap. Streams reserve clusters
 * here as they grow and release the ones they give back; the bitmap on disk is written apart from
 * this, when the stream's runs are recorded.
 */
public final class ClusterAllocator {
    public final BitSet used;
    public final long clusterCount;
    public long freeCount;
    public int hint;

    /**
     * Reads the bitmap bytes (bit n of byte n / 8 set = cluster n in use) for clusterCount clusters.
     */
    public ClusterAllocator(ByteBuffer bitmap, long clusterCount) {
        this.clusterCount = clusterCount;
        this.used = BitSet.valueOf(bitmap);
        if (used.length() > clusterCount) {
            used.clear((int) clusterCount, used.length());
        }
        this.freeCount = clusterCount - used.cardinality();
    }

    /**
     * Gives the source enough clusters to hold newSize bytes, taking them after its last run when
     * they are free there. A source that already holds enough is left as it is.
     */
    public synchronized void reserve(ClusterRunSource source, long newSize) {
        long clusterSize = source.getBytesPerCluster();
        long need = (newSize + clusterSize - 1) / clusterSize - RunExtent.sumLengths(source.runs);
        if (need <= 0) {
            return;
        }
        if (need > freeCount) {
            throw sneakyThrow(new IOException("No space left on the volume: " + need + " clusters needed, " + freeCount + " free"));
        }
        int from = hint;
        if (source.runs.length > 0) {
            from = (int) source.runs[source.runs.length - 1].getEnd();
        }
        ArrayList<RunExtent> taken = new ArrayList<>(2);
        while (need > 0) {
            int start = used.nextClearBit(from);
            if (start >= clusterCount) {
                // wrap around once to the start of the volume
                start = used.nextClearBit(0);
            }
            int end = used.nextSetBit(start);
            if (end < 0 || end > clusterCount) {
                end = (int) clusterCount;
            }
            int length = (int) Math.min(need, end - start);
            used.set(start, start + length);
            taken.add(new RunExtent(start, length));
            need -= length;
            freeCount -= length;
            from = start + length;
        }
        hint = from;
        source.appendRuns(taken);
    }

    /**
     * Returns the clusters of the runs (RunExtent) to the free pool.
     */
    public synchronized void release(List runs) {
        for (Object element : runs) {
            RunExtent run = (RunExtent) element;
            int start = (int) run.getStart();
            int end = (int) run.getEnd();
            int inUse = used.get(start, end).cardinality();
            used.clear(start, end);
            freeCount += inUse;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
