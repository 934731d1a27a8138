package app.bits;

/**
 * Marks a node that is known to be a directory when it is made (the root of an ext volume).
 */
public interface Directory {
}
