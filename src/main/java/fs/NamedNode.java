package fs;

/**
 * Marks a file node that was found under its name in a directory listing.
 */
public interface NamedNode {
}
