/*
 * Keeps the runs together with runEnds, the cumulative byte count covered through each run, so
 * setPosition2 can turn a logical byte position into an absolute device offset and report how many
 * bytes remain in that run. appendRuns grows both arrays and merges a new run that continues the
 * last one. Subclasses supply getLength; getTotalLength and constrainLength give and enforce the
 * bytes the runs really cover.
 */
package app.io;

import app.bits.RunExtent;

import app.text.TextFormatter;

import app.logging.Log2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Maps byte positions onto a list of cluster runs.
 */
public abstract class ClusterRunSource implements ClusterSource {
    public final AbstractSectorFileSystem fileSystem;
    public RunExtent[] runs;
    public long[] runEnds;
    public final long baseOffset;
    public long position;

    public ClusterRunSource(AbstractSectorFileSystem fileSystem, RunExtent[] runs, long baseOffset) {
        // fileSystem is not yet assigned here, so the cluster size is passed in; runs are copied
        // only when this object is a SeekableClusterSource.
        initRuns(runs, fileSystem.getBytesPerCluster(), this instanceof SeekableClusterSource);
        this.fileSystem = fileSystem;
        this.baseOffset = baseOffset;
    }

    @Override
    public final PositionalReader getReader() {
        return fileSystem.device;
    }

    @Override
    public final int setPosition2(long position) {
        if (runEnds.length == 0) {
            throw new IllegalArgumentException("setPosition() called with empty clusterRunEnds: " + position + " " + getLength() + " " + getClass().getName());
        }
        int i = 0;
        // Linear scan for the first run ending past the position; a position at or beyond the last
        // end sets position to 0 and returns 0.
        while (runEnds[i] <= position) {
            i++;
            if (i == runEnds.length) {
                this.position = 0;
                return 0;
            }
        }
        long start = (i == 0) ? 0 : runEnds[i - 1];
        // With 4096-byte clusters and runs (start 10, length 2) and (start 50, length 1), runEnds
        // is [8192, 12288]; position 9000 selects run 1, giving offset 808 + baseOffset + 204800.
        long offset = (position - start) // bytes since the start of the current extent
                + (baseOffset + (runs[i].getStart() * ((long) fileSystem.getBytesPerCluster())));
        this.position = offset;
        // Returns the bytes left in the current run, 3288 in that example, capped at 1073741823 so
        // the int cast cannot overflow.
        return (int) Math.min(runEnds[i] - position, 1073741823L);
    }

    @Override
    public final int getBytesPerCluster() {
        return fileSystem.getBytesPerCluster();
    }

    @Override
    public final long getPosition() {
        return position;
    }

    public final void appendRuns(ArrayList<RunExtent> toAppend) {
        RunExtent tailExtent = (runs.length != 0)
                ? runs[runs.length - 1]
                : null;
        // An empty toAppend makes get(0) throw.
        RunExtent headExtent = toAppend.get(0);
        int oldLength;
        // A new first run that starts exactly where the last run ends is folded into it by growing
        // that run's length in place.
        if (tailExtent != null && (tailExtent.getEnd() == headExtent.getStart())) {
            // merge the extents together
            tailExtent.length += (int) headExtent.getLength();
            oldLength = runs.length - 1;
            // Removes the merged run from the caller's list, and oldLength steps back one so the
            // merged run's end is recomputed below.
            toAppend.remove(0);
        } else
            oldLength = runs.length;
        final int len = runs.length;
        runs = Arrays.copyOf(runs, runs.length + toAppend.size());
        int arrayOffset = len;
        for (RunExtent run : toAppend)
            runs[arrayOffset++] = run;
        runEnds = Arrays.copyOf(runEnds, runs.length);
        // Only runEnds from oldLength onward are recomputed, each adding that run's clusters times
        // the cluster size to the previous end.
        for (int i = oldLength; i < runs.length; i++) {
            long lastEnd = (i == 0) ? 0 : runEnds[i - 1];
            runEnds[i] = lastEnd + (runs[i].getLength() * fileSystem.getBytesPerCluster());
        }
    }

    public final long constrainLength(final long length) {
        // A length beyond what the runs cover is logged, printed, and reduced to the covered
        // total.
        if (length > getTotalLength()) {
            String message = TextFormatter.join("ClusterRunSource.constrainLength() not enough clusters ", toString());
            Log2.log(Level.WARNING, message);
            System.out.println(message);
            return getTotalLength();
        }
        return length;
    }

    public final long getTotalLength() {
        // No runs means a total of 0.
        return runs.length == 0 ? 0 : runEnds[runs.length - 1];
    }

    public final void initRuns(RunExtent[] runs, final int bytesPerCluster, boolean clone) {
        // When cloning, the source gets its own array of copies, so growing a run in place
        // (appendRuns) leaves the caller's runs as they were.
        this.runs = clone ? runs.clone() : runs;
        runEnds = new long[runs.length];
        long runningLength = 0;
        for (int i = 0; i < runEnds.length; i++) {
            if (clone)
                this.runs[i] = runs[i].clone();
            runningLength += (this.runs[i].getLength() * bytesPerCluster);
            runEnds[i] = runningLength;
        }
    }
}
