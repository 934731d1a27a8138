package checks;

/**
 * Clusters lie from the first data cluster up to the limit; the numbers below the first (FAT
 * entries 0 and 1) are never handed out.
 */
public final class SizeCheck implements ClusterCheck {
    public final int first;
    public final int limit;

    public SizeCheck(int first, int limit) {
        this.first = first;
        this.limit = limit;
    }

    @Override
    public int check(int start, int end) {
        return start < first ? start : Math.min(end, limit);
    }
}
