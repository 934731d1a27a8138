package checks;

/**
 * A rule on where the allocator may put clusters.
 */
public interface ClusterCheck {
    /**
     * Narrows the free run of clusters [start, end) to what this rule allows.
     *
     * @return the allowed end; start or less when no cluster of the run may be used
     */
    int check(int start, int end);
}
