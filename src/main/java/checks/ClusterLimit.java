package checks;

/**
 * No cluster at or beyond the volume's cluster limit (cluster count + 2), however long the
 * allocation bits or the FAT are.
 */
public final class ClusterLimit implements ClusterCheck {
    public final int limit;

    public ClusterLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int check(int start, int end) {
        return Math.min(end, limit);
    }
}
