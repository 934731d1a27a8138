package app.bits;

/**
 * A stream's data as cluster runs plus its length in bytes.
 */
public interface DataRun {
    RunExtent[] getClusterRuns();

    long getDataSize();
}
