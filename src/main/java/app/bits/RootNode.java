package app.bits;

/**
 * Marks the root node of a file system.
 */
public interface RootNode {
}
