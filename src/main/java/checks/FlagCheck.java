package checks;

/**
 * Cluster numbers must fit the volume's FAT entries: with the entry factory's flag 2 (16-bit FAT
 * entries) they stay below 0xFFF7, otherwise below 0x0FFFFFF7; values from there on mark bad or
 * last clusters.
 */
public final class FlagCheck implements ClusterCheck {
    public final int flags;
    public final int limit;

    public FlagCheck(int flags, int limit) {
        this.flags = flags;
        this.limit = limit;
    }

    @Override
    public int check(int start, int end) {
        int max = (flags & 2) == 2 ? 0xFFF7 : 0x0FFFFFF7;
        return Math.min(end, Math.min(limit, max));
    }
}
