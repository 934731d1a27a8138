package app.bits;

/**
 * Walks the clusters of a run list one at a time: current() returns the cluster at the cursor and
 * moves past it, and returns endMarker once the runs are used up (or runIndex is -1).
 */
public final class RunCursor {
    public RunList runs;
    public int runIndex;
    public int offsetInRun;
    public int endMarker;

    public int current() {
        if (runIndex < 0 || runIndex >= runs.runs.length) {
            return endMarker;
        }
        RunExtent run = runs.runs[runIndex];
        int cluster = (int) (run.getStart() + offsetInRun);
        if (++offsetInRun >= run.getLength()) {
            runIndex++;
            offsetInRun = 0;
        }
        return cluster;
    }
}
