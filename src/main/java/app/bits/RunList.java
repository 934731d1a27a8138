package app.bits;

import java.util.Arrays;

/**
 * A file's clusters as an ordered list of runs (extents).
 */
public class RunList {
    public RunExtent[] runs;

    public RunList(RunExtent[] runs) {
        this.runs = runs;
    }

    public final RunExtent[] getRuns() {
        return runs;
    }

    /**
     * Appends length clusters from start, growing the last run when start follows it.
     */
    public final void addRun(int length, long start) {
        int n = runs.length;
        if (n > 0 && runs[n - 1].getEnd() == start) {
            runs[n - 1].length += length;
            return;
        }
        runs = Arrays.copyOf(runs, n + 1);
        runs[n] = new RunExtent(start, length);
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof RunList && Arrays.equals(runs, ((RunList) obj).runs);
    }

    @Override
    public final int hashCode() {
        int hash = 1;
        for (RunExtent run : runs) {
            hash = 31 * hash + (run.start ^ run.length);
        }
        return hash;
    }

    @Override
    public final String toString() {
        return Arrays.toString(runs);
    }
}
