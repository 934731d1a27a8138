package app.bits;

/**
 * Marks a node that has no directory entry of its own (a volume's root directory): closing its
 * writer relinks its clusters but writes no entry and touches no parent's child cache.
 */
public interface UnlinkedNode {
}
